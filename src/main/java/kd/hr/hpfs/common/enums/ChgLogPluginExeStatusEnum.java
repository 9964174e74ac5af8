package kd.hr.hpfs.common.enums;

/**
 * 变动日志插件分录的执行状态。
 */
public enum ChgLogPluginExeStatusEnum {

    /**
     * Codes are stored as strings; failure is "-1", not "0".
     */
    SUCCESS("1"),

    FAIL("-1");

    private final String status;

    ChgLogPluginExeStatusEnum(String status) {
        this.status = status;
    }

    /**
     * A plug-in's recorded result is "" when it ran through and its error message otherwise; an
     * error without a message (null) is a failure too.
     */
    public static String getStatusByMsg(String msg) {
        return msg != null && msg.isEmpty() ? SUCCESS.status : FAIL.status;
    }
}
