/*
 * Result entry for an external change message. format copies the action id, bill number and bill
 * source from the parsed message and adds the record id. There are no setters, so the values are
 * fixed once format returns.
 */
package kd.hr.hpfs.business.perchg.executor.model;

/**
 * 外部系统变动的返回数据：消息的单据与生成的变动记录。
 */
public class ChgExternalDataReturnDto {

    private Long actionId;

    private String billNo;

    private String billSource;

    /**
     * 变动记录id，失败时为 0
     */
    private Long recordId;

    /**
     * Reads the message's getters once. Since the copied values are Long and String, later changes
     * to the message do not reach this object.
     */
    public static ChgExternalDataReturnDto format(ChgExternalRecordDto externalRecord, Long recordId) {
        ChgExternalDataReturnDto dto = new ChgExternalDataReturnDto();
        dto.actionId = externalRecord.getActionId();
        dto.billNo = externalRecord.getBillNo();
        dto.billSource = externalRecord.getBillSource();
        dto.recordId = recordId;
        return dto;
    }

    public Long getActionId() {
        return actionId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getBillSource() {
        return billSource;
    }

    public Long getRecordId() {
        return recordId;
    }
}
