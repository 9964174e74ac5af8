/*
 * Loads the change rules for a set of change-action ids, then the change actions themselves, and
 * returns each as a map keyed by action id. The output of getChgRule is the input to
 * getChgActionByrule, which reads only its key set. Both maps are therefore keyed by the same
 * action ids, for actions that have a rule and a record.
 */
package kd.hr.hpfs.business.perchg.config.chgaction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.domain.repository.perchg.ChgActionRepository;

/**
 * 变动规则与变动事务配置查询，结果均按变动事务id组织
 */
public class ChgConfigQueryService {

    private static final ChgConfigQueryService CHG_CONFIG_QUERY_SERVICE = new ChgConfigQueryService();

    private static final HRBaseServiceHelper CHG_RULE_HELPER = new HRBaseServiceHelper("hpfs_chgrule");

    public static ChgConfigQueryService getInstance() {
        return CHG_CONFIG_QUERY_SERVICE;
    }

    /**
     * 查询变动事务对应的变动规则（完整数据，含规则分录）
     *
     * @param chgActionIds 变动事务id
     * @return 变动事务id -> 变动规则
     */
    public Map<Long, DynamicObject> getChgRule(List<Long> chgActionIds) {
        DynamicObject[] rules = CHG_RULE_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("chgaction", "in", chgActionIds)});
        Map<Long, DynamicObject> ruleMap = new HashMap<>(rules.length);
        for (DynamicObject rule : rules) {
            // Keyed by the id of the action the rule references. If two rules point at the same
            // action, the later one in the array replaces the earlier one.
            ruleMap.put(rule.getLong("chgaction.id"), rule);
        }
        return ruleMap;
    }

    /**
     * 查询变动规则所属的变动事务（完整数据）
     *
     * @param chgRuleMap 变动事务id -> 变动规则
     * @return 变动事务id -> 变动事务
     */
    public Map<Long, DynamicObject> getChgActionByrule(Map<Long, DynamicObject> chgRuleMap) {
        // Only the key set is used: the rule values are ignored, and the action ids go to the
        // repository loader as an Object array. An id with no action row simply has no entry in
        // the result.
        DynamicObject[] actions = ChgActionRepository.getInstance().loadDynamicObjectArray(chgRuleMap.keySet().toArray());
        Map<Long, DynamicObject> actionMap = new HashMap<>(actions.length);
        for (DynamicObject action : actions) {
            actionMap.put(action.getLong("id"), action);
        }
        return actionMap;
    }
}
