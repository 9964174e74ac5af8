/*
 * Every field starts null and is set only through its setter; sign and signList pick the records,
 * while status, chgcategory and chgevent narrow them.
 */
package kd.hr.hpfs.common.model;

import java.util.List;

/**
 * 按人员标识查询变动记录的参数，由 JSON 解析而来。
 */
public class ChgRecordQueryModel {

    /**
     * 标识，见 ChgSign2EntityNumberEnum
     */
    private String sign;

    /**
     * 标识对应实体的业务id
     */
    private List<Long> signList;

    /**
     * 变动记录状态，为空时不限
     */
    private List<String> status;

    private Long chgcategory;

    private Long chgevent;

    /**
     * 由标识得出的实体
     */
    private String entityNumber;

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * May be null or empty when the JSON omits it, since this class adds no default.
     */
    public List<Long> getSignList() {
        return signList;
    }

    public void setSignList(List<Long> signList) {
        this.signList = signList;
    }

    public List<String> getStatus() {
        return status;
    }

    public void setStatus(List<String> status) {
        this.status = status;
    }

    public Long getChgcategory() {
        return chgcategory;
    }

    public void setChgcategory(Long chgcategory) {
        this.chgcategory = chgcategory;
    }

    public Long getChgevent() {
        return chgevent;
    }

    public void setChgevent(Long chgevent) {
        this.chgevent = chgevent;
    }

    /**
     * Null until a caller sets it: nothing in this class derives it from sign, so code reading it
     * must run after whatever fills it.
     */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
