package kd.hr.hpfs.common.constants;

/**
 * 变动策略常量。
 */
public interface ChgStrategyConstants {

    /**
     * 用工状态分类"离职"的id（hbss_labrelstatusprd）
     */
    Long LABREL_STATUSPRD_ID = 1020L;
}
