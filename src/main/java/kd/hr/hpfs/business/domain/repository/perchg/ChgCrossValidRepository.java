/*
 * Creates, saves and reads cross-validation result records in hpfs_chgcrossvalid through one
 * static helper. Empty objects from generateEmptyDynamicObject can be filled and passed to either
 * save overload.
 */
package kd.hr.hpfs.business.domain.repository.perchg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ChgCrossValidRepository {

    private static final HRBaseServiceHelper CROSS_VALID_HELPER = new HRBaseServiceHelper("hpfs_chgcrossvalid");

    public static DynamicObject generateEmptyDynamicObject() {
        return CROSS_VALID_HELPER.generateEmptyDynamicObject();
    }

    public static void save(List<DynamicObject> dynList){
        // The list is copied into an array so that both save overloads end in the same helper
        // call; an empty list gives an empty array.
        save(dynList.toArray(new DynamicObject[0]));
    }

    public static void save(DynamicObject[] dyns){
        CROSS_VALID_HELPER.save(dyns);
    }

    public static DynamicObject[] queryOriginalArray(String selectFields, QFilter[] qFilters){
        return CROSS_VALID_HELPER.queryOriginalArray(selectFields, qFilters);
    }

    public static DynamicObject[] query(QFilter[] qFilters){
        // This fixed field set is what query returns: the transaction, condition and org relation
        // fields plus the cross-check status, result and notification.
        String selectFields = "id,uncommittedtrans,committedtrans,condition,orgrelvalidtype,crossstatus,crossresult,crossnoti";
        return CROSS_VALID_HELPER.query(selectFields,qFilters);
    }

}
