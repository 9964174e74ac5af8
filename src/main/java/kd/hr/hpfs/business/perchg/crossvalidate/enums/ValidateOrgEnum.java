/*
 * Enum of organization validation modes for cross validation, each carrying the code stored in the
 * mode field. Only one mode is defined.
 */
package kd.hr.hpfs.business.perchg.crossvalidate.enums;

/**
 * 交叉校验的组织校验方式（hpfs_rollbackvalid.orgrelvalidtype）。
 */
public enum ValidateOrgEnum {

    /**
     * 校验指定组织：只有同一任职记录的变动记录参与校验
     */
    VALIDATE_APPOINTED_ORG("1");

    private final String code;

    ValidateOrgEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
