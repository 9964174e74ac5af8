/*
 * Pairs each scheduled-task tactic id with the hrpi entity whose records that tactic updates, so a
 * job can iterate the constants and read both values.
 */
package kd.hr.hpfs.business.perchg.executor.model.enums;

/**
 * @Description 定时任务：需要遍历执行所有can update的业务默认动作
 */
public enum FindAllBusinessScheduleEnum {
    /**
     * The ids step by 10 from 1330 to 1360, but UPDATE_EMP_CADRE_ALL breaks the sequence with
     * 2710.
     */
    UPDATE_EMP_JOB_REL_ALL(1330L, "hrpi_empjobrel"),
    UPDATE_BASE_LOCATION_ALL(1340L, "hrpi_baselocation"),
    UPDATE_CONT_WORK_ALL(1350L, "hrpi_contrworkloc"),
    UPDATE_WORK_CAL_REL_ALL(1360L, "hrpi_workcalenrel"),
    UPDATE_EMP_CADRE_ALL(2710L, "hrpi_empcadre");

    private long tacticId;

    private String entityName;

    FindAllBusinessScheduleEnum(long tacticId, String entityName) {
        this.entityName = entityName;
        this.tacticId = tacticId;
    }

    public long getTacticId() {
        return tacticId;
    }
    public String getEntityName() {
        return entityName;
    }
}
