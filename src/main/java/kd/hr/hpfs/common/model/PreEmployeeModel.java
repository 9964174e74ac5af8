/*
 * Immutable value set in one constructor call: the former employee and person whose employee
 * number is taken again on rehire, and the number that former employee moves to.
 */
package kd.hr.hpfs.common.model;

/**
 * 重复工号的原员工：再次入职沿用工号时，原员工改用的工号。
 */
public class PreEmployeeModel {

    private final Long oldEmployeeId;

    private final Long oldPersonId;

    /**
     * 原员工改用的工号（入职工号加 "-R" 序号）
     */
    private final String oldNumber;

    public PreEmployeeModel(Long oldEmployeeId, Long oldPersonId, String oldNumber) {
        this.oldEmployeeId = oldEmployeeId;
        this.oldPersonId = oldPersonId;
        this.oldNumber = oldNumber;
    }

    public Long getOldEmployeeId() {
        return oldEmployeeId;
    }

    public Long getOldPersonId() {
        return oldPersonId;
    }

    public String getOldNumber() {
        return oldNumber;
    }
}
