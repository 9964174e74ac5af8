package kd.hr.hpfs.common.constants;

/**
 * 人员模型常量。
 */
public interface PerModelConstants {

    /**
     * 人员模型主实体：人员、雇员、任职信息、任职记录
     */
    String[] PERSON_MODEL_PAGES = {"hrpi_person", "hrpi_employee", "hrpi_cmpemp", "hrpi_depemp"};
}
