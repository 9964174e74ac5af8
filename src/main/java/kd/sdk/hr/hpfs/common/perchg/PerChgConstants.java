package kd.sdk.hr.hpfs.common.perchg;

/**
 * 人员变动执行常量。The module's classes implement it; none of its constants is read yet.
 */
public interface PerChgConstants {
}
