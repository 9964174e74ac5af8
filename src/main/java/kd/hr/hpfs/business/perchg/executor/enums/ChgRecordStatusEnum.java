package kd.hr.hpfs.business.perchg.executor.enums;

/**
 * 变动记录的数据状态（hpfs_chgrecord.datastatus）。A rolled-back record is set to "4".
 */
public enum ChgRecordStatusEnum {

    /**
     * 已提交
     */
    SUBMITTED("0"),

    /**
     * 已变动（已生效）
     */
    CHANGED("1"),

    /**
     * 待生效
     */
    TO_EFFECT("2"),

    /**
     * 已终止
     */
    TERMINATED("3");

    private final String code;

    ChgRecordStatusEnum(String code) {
        // Codes are the string values stored in datastatus.
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The status a bill operation leaves its record in: submit (1010) and modify (1020) leave it
     * submitted, 1030 to take effect, terminate (1040) terminated; null for another operation.
     */
    public static String getCodeByOperation(String operation) {
        // This check comes first because a switch on a null String throws NullPointerException.
        if (operation == null) {
            return null;
        }
        switch (operation) {
            case "1010":
            case "1020":
                return SUBMITTED.code;
            case "1030":
                return TO_EFFECT.code;
            case "1040":
                return TERMINATED.code;
            // Any other operation code gives null, so callers must handle the case of no status.
            default:
                return null;
        }
    }
}
