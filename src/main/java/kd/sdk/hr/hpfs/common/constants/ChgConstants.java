package kd.sdk.hr.hpfs.common.constants;

/**
 * 人员变动常量。
 */
public interface ChgConstants {
}
