package kd.sdk.hr.hpfs.business.perchg.executor.enums;

/**
 * 变动方式：策略的 chgmode 与变动记录分录的 chgmode 用同一套编码。
 * Declaration order is the order in which change records are reported per mode.
 */
public enum ChgModeEnum {

    /**
     * 新增
     */
    ADD_NEW("0"),

    /**
     * 更新
     */
    UPDATE("1"),

    /**
     * 失效
     */
    INVALID("2"),

    /**
     * 删除
     */
    DELETE("3"),

    /**
     * 未变动
     */
    UNCHANGED("4");

    /**
     * Codes run "0" to "4" in declaration order. Reordering the constants changes the report order
     * but not the codes.
     */
    private final String chgMode;

    ChgModeEnum(String chgMode) {
        this.chgMode = chgMode;
    }

    public String getChgMode() {
        return chgMode;
    }
}
