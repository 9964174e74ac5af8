/*
 * Maps each operation to the integer sent as operatetype; 2, 3 and 4 are the only codes declared,
 * so other values match no constant.
 */
package kd.hr.hpfs.common.perchg;

/**
 * 人员变动操作类型：消息中 operatetype 的取值。
 */
public enum PerChgBizOperateType {

    /**
     * 新增并生效
     */
    CHGOPERATION_ADDNEWANDEFFECT(2),

    /**
     * 生效
     */
    CHGOPERATION_EFFECT(3),

    /**
     * 废弃排程
     */
    CHGOPERATION_DISCARDSCHEDULE(4);

    private final Integer bizOperateCode;

    PerChgBizOperateType(Integer bizOperateCode) {
        this.bizOperateCode = bizOperateCode;
    }

    public Integer getBizOperateCode() {
        return bizOperateCode;
    }
}
