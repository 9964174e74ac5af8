/*
 * Looks up change actions in hpfs_chgaction through the single shared instance returned by
 * getInstance(). Callers can load actions by primary key or find the enabled new-style actions
 * tied to a bill form. They can also read file-mapping settings, where their own filter is
 * combined with fixed enable and status conditions.
 */
package kd.hr.hpfs.business.domain.repository.perchg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ChgActionRepository {
    private static final ChgActionRepository CHG_ACTION_REPOSITORY = new ChgActionRepository();
    private HRBaseServiceHelper CHGACTION_HELPER = new HRBaseServiceHelper("hpfs_chgaction");
    public static ChgActionRepository getInstance() {
        return CHG_ACTION_REPOSITORY;
    }
    public DynamicObject[] loadDynamicObjectArray(Object[] pkArray) {
        return CHGACTION_HELPER.loadDynamicObjectArray(pkArray);
    }

    /**
     * 根据事项类型查询出事项
     */
    public DynamicObject[] queryActionByBill(String props, String formId) {
        // Matches when formId is one of the entries of the multi-valued bill source field. The
        // action must also be enabled and flagged as a new change action.
        QFilter billSourceFilter = new QFilter("mulbillsource.fbasedataid", "=", formId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter newActionFilter = new QFilter("isnewchgaction", "=", "1");
        QFilter[] qFilters = {billSourceFilter,enableFilter,newActionFilter};
        return CHGACTION_HELPER.query(props, qFilters);
    }

    public DynamicObjectCollection getFileMapSetByQFilter(QFilter qFilter){
        // The caller's filter is combined with the enabled and status C conditions, so only
        // enabled records in that status come back, as raw id and filemapping rows.
        QFilter commonQFilter = new QFilter("enable", "=", "1");
        commonQFilter.and("status", "=", "C");

        return CHGACTION_HELPER.queryOriginalCollection("id,filemapping", new QFilter[]{commonQFilter, qFilter});
    }
}
