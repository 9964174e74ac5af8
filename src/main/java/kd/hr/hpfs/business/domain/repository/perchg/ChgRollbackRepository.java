/*
 * Creates, saves and reads rollback validation results in hpfs_rollbackvalid through one static
 * helper. New objects come from generateEmptyDynamicObject, and save accepts either a list or
 * varargs.
 */
package kd.hr.hpfs.business.domain.repository.perchg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 *  回退校验结果表操作数据库
 */
public class ChgRollbackRepository {

    private static final HRBaseServiceHelper ROLLBACK_VALID_HELPER = new HRBaseServiceHelper("hpfs_rollbackvalid");

    public static DynamicObject generateEmptyDynamicObject() {
        return ROLLBACK_VALID_HELPER.generateEmptyDynamicObject();
    }

    public static void save(List<DynamicObject> dynList){
        // Converting the list to an array routes it to the varargs overload, so both forms of save
        // reach one helper call.
        save(dynList.toArray(new DynamicObject[0]));
    }

    public static void save(DynamicObject ...dyns){
        ROLLBACK_VALID_HELPER.save(dyns);
    }

    public static DynamicObject[] queryOriginalArray(String selectFields, QFilter[] qFilters){
        return ROLLBACK_VALID_HELPER.queryOriginalArray(selectFields, qFilters);
    }

    public static DynamicObject[] query(QFilter[] qFilters){
        // query always returns this fixed field list; queryOriginalArray lets the caller choose
        // other fields.
        String selectFields = "id,uncommittedtrans,committedtrans,condition,orgrelvalidtype,crossstatus,crossresult,crossnoti";
        return ROLLBACK_VALID_HELPER.query(selectFields,qFilters);
    }

}
