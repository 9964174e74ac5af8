/*
 * Static helpers that build a new HRBaseServiceHelper for the given entity code on every call and
 * pass the work to it: single and batch queries, full loads, save, update and delete. Three
 * ready-made filters each match a flag field equal to the string "1". No state is kept between
 * calls, so any method can be used on its own.
 */
package kd.hr.hpfs.business.domain.repository;

import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 通用仓储工具：按实体编码查询、加载、保存、更新，以及常用过滤条件
 */
public class RepositoryUtils {

    /**
     * Private constructor, since the class only offers static methods.
     */
    private RepositoryUtils() {
    }

    /**
     * 当前版本
     */
    public static QFilter isCurrentVersion() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    /**
     * 已启用
     */
    public static QFilter isEnable() {
        return new QFilter("enable", "=", "1");
    }

    /**
     * 数据有效
     */
    public static QFilter isDataStatus() {
        return new QFilter("datastatus", "=", "1");
    }

    public static DynamicObject queryById(String entityName, Long id) {
        return new HRBaseServiceHelper(entityName).queryOne(id);
    }

    /**
     * 按条件查询；查询字段为空时加载完整数据（含分录）
     */
    public static DynamicObject[] queryDynamicObjects(String entityName, String selectFields, QFilter... filters) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        // A null or empty selectFields picks loadDynamicObjectArray, which returns whole objects.
        // Any other value queries only the listed fields.
        if (HRStringUtils.isEmpty(selectFields)) {
            return helper.loadDynamicObjectArray(filters);
        }
        return helper.query(selectFields, filters);
    }

    public static DynamicObject[] queryByIds(String entityName, String selectFields, Collection<Long> ids) {
        // Goes through queryDynamicObjects, so an empty selectFields loads full objects here too.
        // All ids go into a single "in" filter.
        return queryDynamicObjects(entityName, selectFields, new QFilter("id", "in", ids));
    }

    public static DynamicObject loadDynamicObject(String entityName, QFilter filter) {
        return new HRBaseServiceHelper(entityName).loadDynamicObject(filter);
    }

    public static Object[] saveDynamicObjects(String entityName, DynamicObject[] dynamicObjects) {
        return new HRBaseServiceHelper(entityName).save(dynamicObjects);
    }

    public static Object[] updDynamicObjects(String entityName, DynamicObject[] dynamicObjects) {
        return new HRBaseServiceHelper(entityName).update(dynamicObjects);
    }

    /**
     * 按变动记录删除人员流动数据
     */
    public static int delFlowInfoByRecordId(String entityName, Set<Long> recordIds) {
        // Matches every row of the entity whose chgrecord is in recordIds and returns the int that
        // deleteByFilter reports.
        return new HRBaseServiceHelper(entityName).deleteByFilter(new QFilter[]{new QFilter("chgrecord", "in", recordIds)});
    }
}
