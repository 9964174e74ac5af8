package kd.hr.hpfs.business.perchg.executor.enums;

/**
 * 变动日志的事务状态（hpfs_chglog.transactionstatus）。
 * The log is written "0" on receipt and "4" once its bill lock is held or it is retried.
 */
public enum ChgLogStatusEnum {

    /**
     * 失败
     */
    FAIL("-1"),

    /**
     * 主事务成功：变动已执行
     */
    MAIN_SUCCESS("1"),

    /**
     * 变动记录成功：只记录了变动记录
     */
    RECORD_SUCCESS("2"),

    /**
     * 回退成功
     */
    ROLLBACK_SUCCESS("3");

    private final String flag;

    ChgLogStatusEnum(String flag) {
        // Flags are strings, with "-1" meaning failure, so compare them as strings with the stored
        // value.
        this.flag = flag;
    }

    public String getFlag() {
        return flag;
    }
}
