/*
 * Mutable log entry: init fixes which tactic, entity and data row it is about, then setters fill
 * in the statuses and error text.
 */
package kd.sdk.hr.hpfs.business.perchg.executor.model;

/**
 * 变动日志分录：一条变动数据的校验与保存结果（hpfs_chglog.entryentity）。
 */
public class ChgLogEntryDto {

    private Long chgTacticId;

    /**
     * 变动对象（实体编码）
     */
    private String chgObject;

    /**
     * Set only by init, from a primitive long, so an entry made there never has a null dataId.
     */
    private Long dataId;

    private String validStatus;

    private String saveStatus;

    private String errorMsg;

    /**
     * An entry for one data row of a tactic, with no status yet.
     */
    public static ChgLogEntryDto init(String entityName, Long tacticId, long dataId) {
        // Status fields and errorMsg stay null until set, which a reader must tell apart from the
        // FAIL or SKIP codes.
        ChgLogEntryDto dto = new ChgLogEntryDto();
        dto.chgObject = entityName;
        dto.chgTacticId = tacticId;
        dto.dataId = dataId;
        return dto;
    }

    public Long getChgTacticId() {
        return chgTacticId;
    }

    public String getChgObject() {
        return chgObject;
    }

    public Long getDataId() {
        return dataId;
    }

    public String getValidStatus() {
        return validStatus;
    }

    public void setValidStatus(String validStatus) {
        this.validStatus = validStatus;
    }

    public String getSaveStatus() {
        return saveStatus;
    }

    public void setSaveStatus(String saveStatus) {
        this.saveStatus = saveStatus;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
