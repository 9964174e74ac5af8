/*
 * Value object for one row of a change record: formatRecord and formatNewRecord build it,
 * recordEntrySetValue copies it onto a record entry row, and equals and hashCode cover all six
 * fields.
 */
package kd.sdk.hr.hpfs.business.perchg.executor.model;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;

/**
 * 变动记录分录：一个业务对象变动前后的 id 与版本 id（hpfs_chgrecord.entryentity）。
 */
public class ChgRecordEntryDto {

    private Long idBefore;

    private Long vidBefore;

    private Long idAfter;

    private Long vidAfter;

    /**
     * 变动方式，见 ChgModeEnum
     */
    private String chgMode;

    /**
     * 流动类型，见 ChgFlowTypeEnum
     */
    private String flowType;

    /**
     * Takes every value as given, nulls included, with no check that chgMode or flowType is a
     * known code.
     */
    public static ChgRecordEntryDto formatRecord(Long idBefore, Long vidBefore, Long idAfter, Long vidAfter,
                                                 String chgMode, String flowType) {
        ChgRecordEntryDto dto = new ChgRecordEntryDto();
        dto.idBefore = idBefore;
        dto.vidBefore = vidBefore;
        dto.idAfter = idAfter;
        dto.vidAfter = vidAfter;
        dto.chgMode = chgMode;
        dto.flowType = flowType;
        return dto;
    }

    /**
     * A newly added object: only its id is known; the version id is written back after the save.
     */
    public static ChgRecordEntryDto formatNewRecord(Long idAfter, String flowType) {
        // e.g. formatNewRecord(2402L, "0") gives idBefore, vidBefore and vidAfter null, idAfter
        // 2402 and chgMode "0" (ADD_NEW).
        return formatRecord(null, null, idAfter, null, ChgModeEnum.ADD_NEW.getChgMode(), flowType);
    }

    /**
     * 将分录数据写入变动记录分录行
     */
    public static void recordEntrySetValue(DynamicObject entryRow, String entityName, ChgRecordEntryDto dto) {
        // Writes the seven fields by name onto the row, nulls included, so the row must belong to
        // an entity that has these fields.
        entryRow.set("chgentity", entityName);
        entryRow.set("chgmode", dto.chgMode);
        entryRow.set("idbefore", dto.idBefore);
        entryRow.set("idafter", dto.idAfter);
        entryRow.set("vidbefore", dto.vidBefore);
        entryRow.set("vidafter", dto.vidAfter);
        entryRow.set("flowtype", dto.flowType);
    }

    public Long getIdBefore() {
        return idBefore;
    }

    /**
     * Setters change the fields that equals and hashCode read, so an entry changed while it sits
     * in a hash set or as a map key can no longer be found there.
     */
    public void setIdBefore(Long idBefore) {
        this.idBefore = idBefore;
    }

    public Long getIdAfter() {
        return idAfter;
    }

    public Long getVidBefore() {
        return vidBefore;
    }

    public void setVidBefore(Long vidBefore) {
        this.vidBefore = vidBefore;
    }

    public void setIdAfter(Long idAfter) {
        this.idAfter = idAfter;
    }

    public Long getVidAfter() {
        return vidAfter;
    }

    public void setVidAfter(Long vidAfter) {
        this.vidAfter = vidAfter;
    }

    public String getChgMode() {
        return chgMode;
    }

    public void setChgMode(String chgMode) {
        this.chgMode = chgMode;
    }

    public String getFlowType() {
        return flowType;
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }

    /**
     * Entries with the same ids, mode and flow type are the same entry, so a set of entries holds
     * each change once.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChgRecordEntryDto)) {
            return false;
        }
        ChgRecordEntryDto other = (ChgRecordEntryDto) o;
        // Objects.equals treats two nulls as equal, so two new-record entries with the same
        // idAfter and flow type match even before their version ids are known.
        return Objects.equals(idBefore, other.idBefore) && Objects.equals(vidBefore, other.vidBefore)
                && Objects.equals(idAfter, other.idAfter) && Objects.equals(vidAfter, other.vidAfter)
                && Objects.equals(chgMode, other.chgMode) && Objects.equals(flowType, other.flowType);
    }

    @Override
    public int hashCode() {
        // Must hash the same six fields that equals compares; a field added to one must be added
        // to the other.
        return Objects.hash(idBefore, vidBefore, idAfter, vidAfter, chgMode, flowType);
    }
}
