// Stand-in for the import framework's validator timing (only the one the module uses).
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    AFTER
}
