package kd.sdk.hr.hpfs.common.perchg;

/**
 * 人员变动执行常量。
 */
public interface PerChgConstants {
}
