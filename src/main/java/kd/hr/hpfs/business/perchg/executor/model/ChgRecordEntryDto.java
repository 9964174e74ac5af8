package kd.hr.hpfs.business.perchg.executor.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 外部系统变动数据写入变动记录分录（hpfs_chgrecord.entryentity）。
 */
public class ChgRecordEntryDto {

    public static void recordEntrySetValue(DynamicObject entryRow, String entityName, ChgExternalDataEntryDto data) {
        entryRow.set("chgentity", entityName);
        entryRow.set("chgmode", data.getChgMode());
        entryRow.set("idbefore", data.getIdBefore());
        entryRow.set("idafter", data.getIdAfter());
        entryRow.set("vidbefore", data.getVidBefore());
        entryRow.set("vidafter", data.getVidAfter());
        entryRow.set("flowtype", data.getFlowType());
    }
}
