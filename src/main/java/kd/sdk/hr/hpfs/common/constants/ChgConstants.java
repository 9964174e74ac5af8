package kd.sdk.hr.hpfs.common.constants;

/**
 * 人员变动常量。The module's classes implement it; none of its constants is read yet.
 */
public interface ChgConstants {
}
