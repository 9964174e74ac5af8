package kd.hr.hpfs.business.perchg.executor.model;

/**
 * 外部系统变动数据：一个业务对象变动前后的 id 与版本 id，由 JSON 解析而来。
 */
public class ChgExternalDataEntryDto {

    /**
     * 变动方式，见 ChgModeEnum
     */
    private String chgMode;

    private Long idBefore;

    private Long vidBefore;

    private Long idAfter;

    private Long vidAfter;

    /**
     * 流动类型，见 ChgFlowTypeEnum
     */
    private String flowType;

    public String getChgMode() {
        return chgMode;
    }

    public void setChgMode(String chgMode) {
        this.chgMode = chgMode;
    }

    public Long getIdBefore() {
        return idBefore;
    }

    public void setIdBefore(Long idBefore) {
        this.idBefore = idBefore;
    }

    public Long getVidBefore() {
        return vidBefore;
    }

    public void setVidBefore(Long vidBefore) {
        this.vidBefore = vidBefore;
    }

    public Long getIdAfter() {
        return idAfter;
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

    public String getFlowType() {
        return flowType;
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }
}
