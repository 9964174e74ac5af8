/*
 * Loads change rules and change actions for a list of action ids into one map, under the keys
 * "hpfs_chgrule" and "hpfs_chgaction". The two getters look up that map by a bizInfo's action id.
 * initBizInfo then adds to the bizInfo the change event id taken from the rule's category, and the
 * data from the rule's strategy entries. Because initBizInfo reads bizInfo.getChgRule(), the rule
 * must already be attached to the bizInfo before it is called.
 */
package kd.hr.hpfs.business.perchg.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.domain.repository.perchg.ChgCategoryRepository;
import kd.hr.hpfs.business.perchg.config.chgaction.ChgConfigQueryService;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;

/**
 * 变更配置获取
 */
public class ConfigService {
    private static final ConfigService CONFIG_SERVICE = new ConfigService();
    private static final Log logger = LogFactory.getLog(ConfigService.class);

    public static ConfigService getInstance() {
        return CONFIG_SERVICE;
    }

    /**
     * Builds the action map from the rule map, so actions are found only for rules that getChgRule
     * returned. Both getters below look up these maps by action id.
     */
    public Map<String, Object> getAllConfigByBillConfId(List<Long> chgActionIdList){
        Map<Long, DynamicObject> chgRuleCache = ChgConfigQueryService.getInstance().getChgRule(chgActionIdList);
        Map<Long, DynamicObject> chgActionCache = ChgConfigQueryService.getInstance().getChgActionByrule(chgRuleCache);
        Map<String, Object> result = new HashMap<>(4);
        result.put("hpfs_chgaction", chgActionCache);
        result.put("hpfs_chgrule", chgRuleCache);
        return result;
    }

    /**
     * 获取变更应用的动作
     */
    public DynamicObject getChgActionByBizInfo(PerChgBizInfo bizInfo, Map<String, Object> config) {
        // Returns null when the action id was not among the ids loaded into this config.
        Map<Long, DynamicObject> chgActionConfig = (Map<Long, DynamicObject>) config.get("hpfs_chgaction");
        Long chgActionId = bizInfo.getActionId();
        return chgActionConfig.get(chgActionId);
    }

    /**
     * 获取变更应用的变更规则
     */
    public DynamicObject getChgRuleByBizInfo(PerChgBizInfo bizInfo, Map<String, Object> config) {
        // Also stores the rule id on bizInfo as a side effect. When the action id is not in the
        // map, get returns null and the getLong call throws NullPointerException.
        Map<Long, DynamicObject> chgRuleConfig = (Map<Long, DynamicObject>) config.get("hpfs_chgrule");
        Long chgActionId = bizInfo.getActionId();
        bizInfo.setRuleId(chgRuleConfig.get(chgActionId).getLong("id"));
        return chgRuleConfig.get(chgActionId);
    }

    /**
     * Resolves the event id first and then the strategy data; both read the rule already attached
     * to bizInfo.
     */
    public void initBizInfo(PerChgBizInfo bizInfo) {
        initBizInfoChgEventId(bizInfo);
        initDataWithStrategy(bizInfo);
    }

    private void initBizInfoChgEventId(PerChgBizInfo bizInfo) {
        Long categoryId = bizInfo.getChgRule().getLong("chgaction.chgcategory.id");
        DynamicObject dyn = ChgCategoryRepository.queryOneById("id, chgevent", categoryId);
        bizInfo.setChgEventId(dyn.getLong("chgevent.id"));
    }

    private void initDataWithStrategy(PerChgBizInfo bizInfo) {
        Long chgStrategyId = bizInfo.getChgRule().getLong("chgstrategy.id");
        // Queries the strategy entries again on every call; nothing here caches them.
        DynamicObject[] chgStrategyEntries = new HRBaseServiceHelper("hpfs_affstrategyentry").query("chgstrategy,required,chgtactic,flowtype", new QFilter[]{new QFilter("chgstrategy", "=", chgStrategyId)});

        // With no entries, neither setter runs, so the entity-name set and the flow-type map on
        // bizInfo keep any values they had before.
        if (chgStrategyEntries.length == 0) {
            return;
        }
        initBizInfoEntityName2ValidPass(bizInfo, chgStrategyEntries);
        initBizInfoFlowType(bizInfo, chgStrategyEntries);
    }

    private void initBizInfoFlowType(PerChgBizInfo bizInfo, DynamicObject[] chgStrategyEntries) {
        Map<Long, String> tacticFlowTypeMap = new HashMap<>(16);
        if (chgStrategyEntries.length == 0) {
            return;
        }
        // Groups the entries by tactic id, and the first entry in each group sets the flow type.
        // For example, entries for tactic 7 with flow types A and then B give 7 → A.
        Map<Long, List<DynamicObject>> tacticMap = Arrays.stream(chgStrategyEntries).collect(Collectors.groupingBy(row -> row.getLong("chgtactic.id")));
        tacticMap.forEach((k,v) -> {
            tacticFlowTypeMap.put(k, v.get(0).getString("flowtype"));
        });
        bizInfo.setTacticFlowTypeMap(tacticFlowTypeMap);
    }

    private void initBizInfoEntityName2ValidPass(PerChgBizInfo bizInfo, DynamicObject[] chgStrategyEntries) {
        // Collects the object ids of required entries only; being a set, duplicates collapse. For
        // example, a required {hrpi_empposorgrel} ends as {hrpi_empposorgrel, hrpi_depemp,
        // hrpi_emporgrelall}.
        Set<String> entityNames = Arrays.stream(chgStrategyEntries).filter(chgStrategyEntry -> chgStrategyEntry.getBoolean("required"))
                .map(chgStrategyEntry -> chgStrategyEntry.getString("chgtactic.chgobject.id")).collect(Collectors.toSet());
        if (entityNames.contains("hrpi_empentrel")) {
            //如果选了任职经历-主任职子实体，默认要选任职信息实体。会在后台处理，前台不选也强制把此对象放进去
            entityNames.add("hrpi_employee");
        }
        if (entityNames.contains("hrpi_cmpemp")) {
            //如果选了劳动关系-人员业务状态子实体，默认要选劳动关系-管辖范围子实体。会在后台处理，前台不选也强制把此对象放进去
            entityNames.add("hrpi_managingscope");
        }
        if (entityNames.contains("hrpi_empposorgrel")) {
            //如果选了任职经历实体，默认要选任职经历-人员信息子实体和所属组织子实体。会在后台处理，前台不选也强制把这2个对象放进去
            entityNames.add("hrpi_depemp");
            entityNames.add("hrpi_emporgrelall");
        }
        bizInfo.setEntityName2ErrorIfVerificationFail(entityNames);
    }
}
