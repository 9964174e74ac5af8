/*
 * Carries one change of person-role relations for an employment record: the record, the work role,
 * the ids of the persons in charge and an operation code, each fixed once the constructor runs.
 */
package kd.hr.hpfs.common.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 人员任职关系变动参数：一条任职经历的岗位关系要增加或失效的人员角色关系。
 */
public class ChangeModel {

    /**
     * 任职经历（hrpi_empposorgrel）
     */
    private final DynamicObject empPosRel;

    /**
     * 工作角色，失效时为空
     */
    private final DynamicObject workRole;

    /**
     * 负责人员id
     */
    private final List<Long> personIds;

    /**
     * 操作类型："1" 新增，"0" 失效
     */
    private final String operationType;

    /**
     * The list is stored as given, not copied, so later changes to it show through getPersonIds.
     */
    public ChangeModel(DynamicObject empPosRel, DynamicObject workRole, List<Long> personIds, Long eventId,
                       String operationType) {
        this.empPosRel = empPosRel;
        this.workRole = workRole;
        this.personIds = personIds;
        this.operationType = operationType;
    }

    public DynamicObject getEmpPosRel() {
        return empPosRel;
    }

    public DynamicObject getWorkRole() {
        return workRole;
    }

    public List<Long> getPersonIds() {
        return personIds;
    }

    public String getOperationType() {
        return operationType;
    }
}
