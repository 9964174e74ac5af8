package kd.sdk.hr.hpfs.business.perchg.rollback;

import java.util.List;
import java.util.Map;

/**
 * 事务变动撤回弱校验扩展：人力侧、薪福侧校验之后调用
 */
public interface IRollbackWeakValidService {

    /**
     * @param rollbackValidList 撤回校验数据（RollbackValidDto的字段）
     * @return 校验结果，作为撤回校验的最终结果
     */
    List<Map<String, Object>> rollBackWeakValid(List<Map<String, Object>> rollbackValidList);
}
