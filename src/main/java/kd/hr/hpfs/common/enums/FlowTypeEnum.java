/*
 * Holds the flowtype string code for an outflow, "2", for comparison with change record entries.
 */
package kd.hr.hpfs.common.enums;

/**
 * 人员流动类型（变动记录分录的 flowtype）："1" 流入、"2" 流出。
 */
public enum FlowTypeEnum {

    /**
     * 流出（调配转出）
     */
    OUT("2");

    private final String value;

    FlowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
