/*
 * Bean for one bill change message, filled through setters during JSON parsing and read through
 * getters by the executor. It names the operation and the bill, the effective date, the
 * person-side ids and managing scope, a callback queue and an app id. Nothing is validated or
 * defaulted here, so any field may be null.
 */
package kd.hr.hpfs.business.perchg.executor.model;

import java.util.Date;

/**
 * 单据变动记录消息（提交、修改、终止），由 JSON 解析而来。
 */
public class ChgRecordExecutorDto {

    /**
     * 操作："1010" 提交，"1020" 修改单据，"1030" 修改数据，"1040" 终止
     */
    private String operation;

    /**
     * The bill and action ids are kept as strings here, unlike the Long ids further down, so they
     * hold whatever text the message carried.
     */
    private String billId;

    private String actionId;

    private String billSource;

    private String billNo;

    /**
     * 生效日期
     */
    private Date bsed;

    /**
     * Boxed Long ids: a missing value stays null instead of turning into zero, so callers can tell
     * an absent id from zero.
     */
    private Long personId;

    private Long employeeId;

    private Long managingScopeId;

    private Long depEmpId;

    /**
     * Name of the queue for sending results back. It is null when the message gives none.
     */
    private String resultCallBackQueue;

    private String appId;

    public String getOperation() {
        return operation;
    }

    /**
     * Not checked against the four documented codes. ChgRecordStatusEnum.getCodeByOperation is
     * where an unknown value becomes null.
     */
    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getBillSource() {
        return billSource;
    }

    public void setBillSource(String billSource) {
        this.billSource = billSource;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getManagingScopeId() {
        return managingScopeId;
    }

    public void setManagingScopeId(Long managingScopeId) {
        this.managingScopeId = managingScopeId;
    }

    public Long getDepEmpId() {
        return depEmpId;
    }

    public void setDepEmpId(Long depEmpId) {
        this.depEmpId = depEmpId;
    }

    public String getResultCallBackQueue() {
        return resultCallBackQueue;
    }

    public void setResultCallBackQueue(String resultCallBackQueue) {
        this.resultCallBackQueue = resultCallBackQueue;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
