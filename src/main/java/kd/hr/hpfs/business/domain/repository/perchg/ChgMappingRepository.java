/*
 * Reads file-mapping management records from hpfs_filemapmanager through one static helper exposed
 * through a singleton. It offers a field-selected query, a full load by filters and a raw
 * original-array query.
 */
package kd.hr.hpfs.business.domain.repository.perchg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ChgMappingRepository {

    private static final HRBaseServiceHelper FILE_MANAGER_HELPER = new HRBaseServiceHelper("hpfs_filemapmanager");
    private static final ChgMappingRepository CHG_MAPPING_REPOSITORY = new ChgMappingRepository();
    public static ChgMappingRepository getInstance() {
        return CHG_MAPPING_REPOSITORY;
    }

    public DynamicObject[] query(String selectFields, QFilter[] qFilters) {
        return FILE_MANAGER_HELPER.query(selectFields, qFilters);
    }

    /**
     * Loads whole objects that match the filters and takes no field list, unlike the other two
     * methods.
     */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] qFilters){
        return FILE_MANAGER_HELPER.loadDynamicObjectArray(qFilters);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] qFilters){
        return FILE_MANAGER_HELPER.queryOriginalArray(selectFields, qFilters);
    }
}
