/*
 * Static adapter that passes one entry-row write to the SDK class of the same simple name, handing
 * over the row, entity code and change data unchanged.
 */
package kd.hr.hpfs.business.perchg.executor.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 外部系统变动数据写入变动记录分录（hpfs_chgrecord.entryentity）。
 */
public class ChgRecordEntryDto {

    public static void recordEntrySetValue(DynamicObject entryRow, String entityName, ChgExternalDataEntryDto data) {
        kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto.recordEntrySetValue(entryRow, entityName, data);
    }
}
