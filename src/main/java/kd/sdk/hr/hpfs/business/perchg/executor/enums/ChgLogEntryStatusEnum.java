/*
 * Each constant holds the string code written to a log entry's validStatus or saveStatus; the
 * codes are strings, not numbers.
 */
package kd.sdk.hr.hpfs.business.perchg.executor.enums;

/**
 * 变动日志分录的校验状态与保存状态。
 */
public enum ChgLogEntryStatusEnum {

    SUCCESS("1"),

    FAIL("-1"),

    /**
     * 未执行（其他数据失败而未保存）
     */
    SKIP("2");

    private final String code;

    ChgLogEntryStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
