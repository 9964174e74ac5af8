/*
 * Reads change guides from hpfs_chgguidebase by id, by filters or by primary keys through one
 * static helper. It also finds the enabled guide for a change action and carrier by routing that
 * lookup through the filter form of queryOne.
 */
package kd.hr.hpfs.business.domain.repository.perchg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.domain.repository.RepositoryUtils;

public class ChgGuideBaseRepository {
    private static final HRBaseServiceHelper CHG_GUIDE_HELPER = new HRBaseServiceHelper("hpfs_chgguidebase");
    private static final ChgGuideBaseRepository CHG_GUIDE_BASE_REPOSITORY = new ChgGuideBaseRepository();

    public static  ChgGuideBaseRepository getInstance() {
        return CHG_GUIDE_BASE_REPOSITORY;
    }

    public DynamicObject queryOne(String selectFields, long id) {
        return CHG_GUIDE_HELPER.queryOne(selectFields, id);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] qFilters) {
        // Loads the one guide object that matches the filters, using loadDynamicObject.
        return CHG_GUIDE_HELPER.loadDynamicObject(qFilters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pkArray){
        return CHG_GUIDE_HELPER.loadDynamicObjectArray(pkArray);
    }

    public DynamicObject queryGuideBaseByAction(long chgActionId, String carrier){
        // 根据事项查询指南
        String selectFields = "chgrule, chgevent, carrier,entryentity";
        // The result must match three conditions: the given change action, the shared enabled
        // filter from RepositoryUtils, and the carrier value. The match is loaded by the filter
        // overload of queryOne on the shared instance.
        QFilter chgActionQFilter = new QFilter("chgaction", "=", chgActionId);
        QFilter carrierQFilter = new QFilter("carrier", "=", carrier);
        return getInstance().queryOne(selectFields, new QFilter[]{chgActionQFilter, RepositoryUtils.isEnable(), carrierQFilter});
    }
}
