/*
 * Plain bean for one external change message, filled through setters during JSON parsing and read
 * through getters. It carries the bill identity and source, the effective date, the ids of the
 * person-side objects involved, a callback queue name, and the changed data grouped by entity.
 * Every field starts as null and nothing is checked or defaulted here, so readers must handle
 * missing values.
 */
package kd.hr.hpfs.business.perchg.executor.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 外部系统已生效变动的消息，由 JSON 解析而来。
 */
public class ChgExternalRecordDto {

    /**
     * 变动操作id
     */
    private Long actionId;

    /**
     * 生效日期
     */
    private Date bsed;

    private String billNo;

    private String billSource;

    /**
     * 变动数据：实体编码到该实体的变动数据
     */
    private List<Map<String, List<ChgExternalDataEntryDto>>> dataRow;

    /**
     * All four ids are boxed Longs, so an absent value stays null rather than becoming zero.
     */
    private Long personId;

    private Long employeeId;

    private Long cmpEmpId;

    private Long depEmpId;

    /**
     * Name of the queue that results are meant for. It stays null unless it is set.
     */
    private String resultCallBackQueue;

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillSource() {
        return billSource;
    }

    public void setBillSource(String billSource) {
        this.billSource = billSource;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it change this message.
     * It is null until set. Each element maps entity codes to their change entries, so one message
     * can carry several entities with several rows each.
     */
    public List<Map<String, List<ChgExternalDataEntryDto>>> getDataRow() {
        return dataRow;
    }

    public void setDataRow(List<Map<String, List<ChgExternalDataEntryDto>>> dataRow) {
        this.dataRow = dataRow;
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

    public Long getCmpEmpId() {
        return cmpEmpId;
    }

    public void setCmpEmpId(Long cmpEmpId) {
        this.cmpEmpId = cmpEmpId;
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
}
