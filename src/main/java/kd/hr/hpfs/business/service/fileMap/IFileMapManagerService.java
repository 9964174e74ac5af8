/*
 * Declares the contract for maintaining entity field mappings: saving mapping groups built from
 * FileMapManagerVO lists, filling sub-entry collections on a form view (plain and C variants),
 * resolving the main entity type for an extension field's bill, and inserting or updating person
 * multi-select fields. Callers obtain an implementation through the static factory instead of
 * naming the concrete class.
 */
package kd.hr.hpfs.business.service.fileMap;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.hr.hpfs.business.service.fileMap.vo.FileMapManagerVO;

public interface IFileMapManagerService {

    /**
     * 获取实现类
     */
    static IFileMapManagerService getInstance() {
        // Constructs a new FileMapManagerService on every call, so callers never share an instance
        // or its state.
        return new FileMapManagerService();
    }

    void saveFileMapManager(List<String> sourceEntityList, List<FileMapManagerVO> targetEntityData, boolean isWritePersonId);

    void setSubEntryEntity(DynamicObjectCollection fileMapSubEntryEntity, IFormView view);

    void setSubEntryEntityC(DynamicObjectCollection fileMapSubEntryEntity, IFormView view);

    /**
     * 根据扩展字段所归属单据编码获取对应实体数据
     *
     * @param extBillNo 扩展字段所在单据编码
     * @return 扩展字段所在实体数据模型
     */
    MainEntityType getEntityNameByExtEntityName(String extBillNo);

    /**
     * 添加人员多选字段
     * <p>
     *
     * @param entry 人员多选字段分录数据集
     */
    void insertOrUpdatePersonfields(DynamicObject entry);


    /**
     * 处理子表扩展字段波变人员同步至C单问题
     * 仅处理波变，不处理B转A侧逻辑
     */
    void insertOrUpdatePersonFieldsOfC(DynamicObject entry);

}
