/*
 * Holds one cross-check result that RollbackValidDto gathers into its hrList: the result and
 * prompt texts taken from a cross rule, plus the crossing bill's ID, source number and change
 * action taken from a record. It carries only fields with plain getters and setters, and is
 * Serializable so it can travel inside a serialized RollbackValidDto.
 */
package kd.hr.hpfs.business.perchg.rollback.model;

import java.io.Serializable;

/**
 * 交叉核验结果集成类
 */
public class HrValidDto implements Serializable {

    /**
     * Fixed serialization id; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 5718539924376730790L;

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

    public Long getCrossBillId() {
        return crossBillId;
    }

    public void setCrossBillId(Long crossBillId) {
        this.crossBillId = crossBillId;
    }

    public String getCrossBillSource() {
        return this.crossBillSource;
    }

    public void setCrossBillSource(String crossBillSource) {
        this.crossBillSource = crossBillSource;
    }

    public Long getCrossChgAction() {
        return crossChgAction;
    }

    public void setCrossChgAction(Long crossChgAction) {
        this.crossChgAction = crossChgAction;
    }
}
