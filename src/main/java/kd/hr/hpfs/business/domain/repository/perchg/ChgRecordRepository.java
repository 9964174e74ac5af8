/*
 * Reads change records from hpfs_chgrecord with static lookups: a single record by id or by
 * filters, or every record that matches the filters.
 */
package kd.hr.hpfs.business.domain.repository.perchg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/***
 * @desc:人员异动表单的操作类
 */
public class ChgRecordRepository {

    private static final HRBaseServiceHelper RECORD_HELPER = new HRBaseServiceHelper("hpfs_chgrecord");

    public static DynamicObject queryOneById(String selectField,Long id){

        // Wraps the id in an equality filter and reuses queryOneByFilter, so both single-record
        // lookups share one path.
        QFilter qFilter=new QFilter("id", "=",id);
        return queryOneByFilter(selectField, new QFilter[]{qFilter});
    }

    public static DynamicObject queryOneByFilter(String selectField, QFilter[] qFilters){
        return RECORD_HELPER.queryOne(selectField, qFilters);
    }

    public static DynamicObject[] queryByFilter(String selectField, QFilter[] qFilters){
        return RECORD_HELPER.query(selectField, qFilters);
    }
}
