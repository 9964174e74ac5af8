/*
 * Supplies the code stored in a record entry's flowtype; only the unrelated code is declared as a
 * constant.
 */
package kd.sdk.hr.hpfs.business.perchg.executor.enums;

/**
 * 流动类型（变动记录分录的 flowtype）："1" 流入、"2" 流出，与流动无关的为 "0"。
 */
public enum ChgFlowTypeEnum {

    /**
     * 与流动无关
     */
    FLOW_UNRELATED("0");

    private final String flowType;

    ChgFlowTypeEnum(String flowType) {
        this.flowType = flowType;
    }

    public String getFlowType() {
        return flowType;
    }
}
