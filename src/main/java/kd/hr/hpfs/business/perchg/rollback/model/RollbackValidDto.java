/*
 * Carries the state of one rollback check for a bill: the bill's identifiers, employee and depemp
 * ids, an outcome code, message and validity flag, and lists of service-order maps and cross-check
 * results. The first static format builds an instance from a parameter map. The second appends one
 * HrValidDto, filled from a record and a cross rule, to an existing instance's hrList, so it is
 * called once per crossing record after the instance exists. Equality and hashing use only billId
 * and chgaction, so two instances for the same bill and action count as one in sets and map keys.
 */
package kd.hr.hpfs.business.perchg.rollback.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;

/**
 * 变动回退校验dto
 */
public class RollbackValidDto implements Serializable {

    private static final long serialVersionUID = 5718539924376730714L;

    /**
     * 回退单据变动行动
     */
    private Long chgaction;

    /**
     * 回退单据ID
     */
    private Long billId;

    /**
     * 回退单据编号
     */
    private String billNo;

    /**
     * 回退单据业务种类
     */
    private Long categoryId;

    /**
     * 交叉核验结果
     */
    private String crossValidRes;

    /**
     * 交叉核验提示
     */
    private String crossValidNoti;

    /**
     * 交叉单据ID
     */
    private Long crossBillId;

    /**
     * 交叉单据来源
     */
    private String crossBillSource;

    /**
     * 交叉单据 变动行动
     */
    private Long crossChgAction;

    /**
     * 编码
     */
    private String code = "200";

    /**
     * 信息
     */
    private String msg = "success";

    /**
     * 是否校验通过
     */
    private String isValid = "1";

    /**
     * 能否校验提示
     */
    private String isValidMsg;

    /**
     * 回退的人事信息
     */
    private Long employeeId;

    /**
     * 任职经历Id
     */
    private Long depempId;

    /**
     * 服务单列表
     */
    private List<Map<String, Object>> swcList = new ArrayList<>();

    /**
     * 交叉核验结果集成列表
     */
    private List<HrValidDto> hrList = new ArrayList<>();


    public Long getChgaction() {
        return chgaction;
    }

    public void setChgaction(Long chgaction) {
        this.chgaction = chgaction;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public String getCrossValidRes() {
        return crossValidRes;
    }

    public void setCrossValidRes(String crossValidRes) {
        this.crossValidRes = crossValidRes;
    }

    public String getCrossValidNoti() {
        return crossValidNoti;
    }

    public void setCrossValidNoti(String crossValidNoti) {
        this.crossValidNoti = crossValidNoti;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Long getCrossBillId() {
        return crossBillId;
    }

    public void setCrossBillId(Long crossBillId) {
        this.crossBillId = crossBillId;
    }

    public String getCrossBillSource() {
        return crossBillSource;
    }

    public void setCrossBillSource(String crossBillSource) {
        this.crossBillSource = crossBillSource;
    }

    public String getIsValid() {
        return isValid;
    }

    public void setIsValid(String isValid) {
        this.isValid = isValid;
    }

    public String getIsValidMsg() {
        return isValidMsg;
    }

    public void setIsValidMsg(String isValidMsg) {
        this.isValidMsg = isValidMsg;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getCrossChgAction() {
        return crossChgAction;
    }

    public void setCrossChgAction(Long crossChgAction) {
        this.crossChgAction = crossChgAction;
    }

    public List<Map<String, Object>> getSwcList() {
        return swcList;
    }

    public void setSwcList(List<Map<String, Object>> swcList) {
        this.swcList = swcList;
    }

    /**
     * Returns the list itself rather than a copy, so adding to the result changes this object's
     * hrList.
     */
    public List<HrValidDto> getHrList() {
        return hrList;
    }

    public void setHrList(List<HrValidDto> hrList) {
        this.hrList = hrList;
    }

    public Long getDepempId() {
        return depempId;
    }

    public void setDepempId(Long depempId) {
        this.depempId = depempId;
    }

    /**
     * 封装初始化数据
     *
     * @param param param
     * @return RollbackValidDto
     */
    public static RollbackValidDto format(Map<String, Object> param) {
        // Reads five keys with direct casts: a missing key leaves that field null, while a value
        // of another type, such as an Integer under billId, throws ClassCastException. categoryId
        // and the cross fields stay null, and code, msg and isValid keep their defaults "200",
        // "success" and "1".
        RollbackValidDto rollbackValidDto = new RollbackValidDto();
        rollbackValidDto.setChgaction((Long) param.get("chgaction"));
        rollbackValidDto.setBillId((Long) param.get("billId"));
        rollbackValidDto.setBillNo((String) param.get("billNo"));
        rollbackValidDto.setEmployeeId((Long) param.get("employeeId"));
        rollbackValidDto.setDepempId((Long) param.get("depempId"));
        return rollbackValidDto;
    }

    /**
     * 放入交叉核验结果集
     *
     * @param record     record
     * @param crossRule  crossRule
     * @param validDto   validDto
     */
    public static void format(DynamicObject record, DynamicObject crossRule, RollbackValidDto validDto) {
        // Reuses the current list when it has entries, so the new result is appended in place;
        // otherwise a new ArrayList takes its place, which is why setHrList must run at the end.
        List<HrValidDto> tmpHrList = validDto.getHrList();
        if (CollectionUtils.isEmpty(tmpHrList)) {
            tmpHrList = new ArrayList<>();
        }
        HrValidDto hrValidDto = new HrValidDto();
        // The texts come from the cross rule, while the bill source number, bill ID and change
        // action id are read from the record through property paths.
        hrValidDto.setCrossValidRes(crossRule.getString("crossresult"));
        hrValidDto.setCrossValidNoti(crossRule.getString("crossnoti"));
        hrValidDto.setCrossBillSource(record.getString("billsource.number"));
        hrValidDto.setCrossBillId(record.getLong("bill"));
        hrValidDto.setCrossChgAction(record.getLong("chgaction.id"));
        tmpHrList.add(hrValidDto);
        // Needed only when a new list was created above; for an existing list it stores the same
        // reference again.
        validDto.setHrList(tmpHrList);
    }

    @Override
    public boolean equals(Object o) {
        // Two instances with the same billId and chgaction are equal even when all other fields,
        // including hrList, differ.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RollbackValidDto that = (RollbackValidDto) o;
        // The two values are joined with a separator, so a null prints as "null" and billId 12
        // with chgaction 3 ("12_3") differs from billId 1 with chgaction 23 ("1_23").
        String thisSource = billId + "_" + chgaction;
        String anotherSource = that.getBillId() + "_" + that.getChgaction();
        return thisSource.equals(anotherSource);
    }

    @Override
    public int hashCode() {
        // Hashes the same joined string that equals compares, so equal instances always share a
        // hash code; for billId 12 and chgaction 3 it hashes "12_3".
        return (billId + "_" + chgaction).hashCode();
    }
}
