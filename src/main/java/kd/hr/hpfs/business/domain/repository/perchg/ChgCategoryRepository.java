/*
 * Reads change categories from hpfs_chgcategory. Static methods fetch one record by id or by
 * filter, and the singleton's helper loads many records by primary key.
 */
package kd.hr.hpfs.business.domain.repository.perchg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ChgCategoryRepository {

    private static final ChgCategoryRepository CHG_CATAGORY_REPOSITORY = new ChgCategoryRepository();
    private HRBaseServiceHelper CHGCATEGORY_HELPER = new HRBaseServiceHelper("hpfs_chgcategory");
    public static ChgCategoryRepository getInstance() {
        return CHG_CATAGORY_REPOSITORY;
    }

    /**
     * Builds an id equality filter and delegates to queryOneByFilter, so the result is the single
     * category with that id, holding only selectField.
     */
    public static DynamicObject queryOneById(String selectField, Long categoryId) {
        QFilter qFilter = new QFilter("id", "=", categoryId);
        return queryOneByFilter(selectField, new QFilter[]{qFilter});
    }

    public static DynamicObject queryOneByFilter(String selectField, QFilter[] qFilters){
        // A new helper is built on each call, so these static lookups do not depend on the
        // singleton instance or its helper field.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hpfs_chgcategory");
        return serviceHelper.queryOne(selectField, qFilters);
    }
    public DynamicObject[] loadDynamicObjectArray(Object[] pkArray) {
        return CHGCATEGORY_HELPER.loadDynamicObjectArray(pkArray);
    }
}
