/*
 * Made through three static factories: one for a failed bill with its error text, one for a
 * success with its record id, and one that also copies the after-ids of the person model out of a
 * running change. Success, billId and billSource have no setters, so the factory fixes them; the
 * record id, error text, message-sync action id and new ids can still be changed afterwards.
 */
package kd.sdk.hr.hpfs.business.perchg.bizentity;

import java.util.List;
import java.util.Map;

import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

/**
 * 人员变动结果：一张单据的结果，以 JSON 发往回调队列并记入日志。
 */
public class PerChgBizResult {

    private Boolean success;

    private Long billId;

    private String billSource;

    /**
     * 变动记录id
     */
    private Long recordId;

    private String errMsg;

    /**
     * 变动操作对应的消息同步动作id
     */
    private Long msgSynActionId;

    private Long newPersonId;

    private Long newEmployeeId;

    private Long newComEmpId;

    private Long newDepEmpId;

    private Long newErfileId;

    /**
     * Success of a change that ran: the after-ids of the person model are taken from the change
     * record entries, as a repeated message reads them back from the saved record.
     */
    public static PerChgBizResult success(PerChgBizInfo bizInfo) {
        // Reads the record id as the info holds it at call time, so a result built before
        // chgrecordId is set carries a null recordId.
        PerChgBizResult result = success(bizInfo.getBillId(), bizInfo.getBillSource(), bizInfo.getChgrecordId());
        Map<String, List<ChgRecordEntryDto>> idsRecord = bizInfo.getIdsRecord();
        // Each entity gets the after-id of its last entry, e.g. hrpi_depemp entries with idAfter
        // 2401 then 2402 give newDepEmpId 2402; an entity with no entries leaves its id null.
        result.setNewPersonId(lastIdAfter(idsRecord, "hrpi_person"));
        result.setNewEmployeeId(lastIdAfter(idsRecord, "hrpi_employee"));
        result.setNewComEmpId(lastIdAfter(idsRecord, "hrpi_cmpemp"));
        result.setNewDepEmpId(lastIdAfter(idsRecord, "hrpi_depemp"));
        result.setNewErfileId(lastIdAfter(idsRecord, "hspm_ermanfile"));
        return result;
    }

    /**
     * errMsg stays null here; fail below mirrors this, leaving recordId null and setting errMsg.
     */
    public static PerChgBizResult success(Long billId, String billSource, Long recordId) {
        PerChgBizResult result = new PerChgBizResult();
        result.success = Boolean.TRUE;
        result.billId = billId;
        result.billSource = billSource;
        result.recordId = recordId;
        return result;
    }

    public static PerChgBizResult fail(Long billId, String billSource, String errMsg) {
        PerChgBizResult result = new PerChgBizResult();
        result.success = Boolean.FALSE;
        result.billId = billId;
        result.billSource = billSource;
        result.errMsg = errMsg;
        return result;
    }

    /**
     * Takes the list's last element, so which entry wins depends on the order in which callers
     * added them.
     */
    private static Long lastIdAfter(Map<String, List<ChgRecordEntryDto>> idsRecord, String entityName) {
        List<ChgRecordEntryDto> records = idsRecord.get(entityName);
        if (records == null || records.isEmpty()) {
            return null;
        }
        // The result may still be null when that entry has no after-id, as for an entry built with
        // a null idAfter.
        return records.get(records.size() - 1).getIdAfter();
    }

    public Boolean getSuccess() {
        return success;
    }

    public Long getBillId() {
        return billId;
    }

    public String getBillSource() {
        return billSource;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Long getMsgSynActionId() {
        return msgSynActionId;
    }

    /**
     * None of the factories sets this; it stays null unless a caller sets it.
     */
    public void setMsgSynActionId(Long msgSynActionId) {
        this.msgSynActionId = msgSynActionId;
    }

    public Long getNewPersonId() {
        return newPersonId;
    }

    public void setNewPersonId(Long newPersonId) {
        this.newPersonId = newPersonId;
    }

    public Long getNewEmployeeId() {
        return newEmployeeId;
    }

    public void setNewEmployeeId(Long newEmployeeId) {
        this.newEmployeeId = newEmployeeId;
    }

    public Long getNewComEmpId() {
        return newComEmpId;
    }

    public void setNewComEmpId(Long newComEmpId) {
        this.newComEmpId = newComEmpId;
    }

    public Long getNewDepEmpId() {
        return newDepEmpId;
    }

    public void setNewDepEmpId(Long newDepEmpId) {
        this.newDepEmpId = newDepEmpId;
    }

    public Long getNewErfileId() {
        return newErfileId;
    }

    public void setNewErfileId(Long newErfileId) {
        this.newErfileId = newErfileId;
    }
}
