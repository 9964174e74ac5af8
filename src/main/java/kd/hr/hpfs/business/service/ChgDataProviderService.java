/*
 * Builds prefilled form data for re-hiring an employee. It takes a change action (given, or the
 * one on the employee's newest matching change record), loads that action's rule, and turns the
 * rule's mapping plans and tactic rows into three lookup structures. These structures decide which
 * HRPI entities are queried for the employee and how each HRPI row's fields are copied into new
 * empty objects of the mapped form entities. The result maps each form entity number to its filled
 * objects, with an empty list where no HRPI data applied.
 */
package kd.hr.hpfs.business.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.perchg.config.chgaction.ChgConfigQueryService;
import kd.hrmp.hrpi.business.domian.service.reentry.impl.ReEntryServiceImpl;

public class ChgDataProviderService {
    private static final ChgDataProviderService CHG_DATA_PROVIDER_SERVICE = new ChgDataProviderService();
    private static final Log LOGGER = LogFactory.getLog(ChgDataProviderService.class);

    public static ChgDataProviderService getInstance() {
        return CHG_DATA_PROVIDER_SERVICE;
    }

    /**
     * Both map values must already be Long objects, because the casts fail on any other numeric
     * type; a missing key gives null, which the delegate turns into an empty result.
     */
    public Map<String, List<DynamicObject>> getHCFInfoForReOnboardByRequestMap(Map<String, Object> requestMap) {
        LOGGER.info("ChgDataProviderService#getHCFInfoForReOnboard reuqestMap is {}", JSONObject.toJSONString(requestMap));
        Long employeeId = (Long) requestMap.get("employeeId");
        Long chgActionId = (Long) requestMap.get("chgActionId");
        return getHCFInfoForReOnboardByEmployeeIdAndChgactionId(employeeId, chgActionId);
    }

    /**
     * 再入职场景，按该员工最近一次入职变动的指南映射获取数据
     */
    public Map<String, List<DynamicObject>> getHCFInfoForReOnboard(Long employeeId) {
        // 需要再入职获取的数据包括：
        // 指南的目标表单，
        // 指南的目标表单与HRPI的字段映射信息
        LOGGER.info("ChgDataProviderService#getHCFInfoForReOnboard employeeId is {}", employeeId);
        // 找到该employeeid最近发生入职变动的chgactionid
        Long chgActionId = getLatestOnBoardChgActionIdByEmployeeId(employeeId);
        // When no matching change record exists the id is null, so the delegate returns an empty
        // map instead of failing.
        return getHCFInfoForReOnboardByEmployeeIdAndChgactionId(employeeId, chgActionId);
    }

    /**
     * Null or zero ids, or an action without a configured rule, give an empty mutable map.
     * Otherwise mappingHandle must fill the three structures before the HRPI query, because the
     * set of entities to query comes from them.
     */
    private Map<String, List<DynamicObject>> getHCFInfoForReOnboardByEmployeeIdAndChgactionId(Long employeeId, Long chgActionId) {
        if (null == chgActionId || chgActionId == 0L || null == employeeId || employeeId == 0L) {
            return new HashMap<>();
        }
        Map<Long, DynamicObject> chgRuleMap = ChgConfigQueryService.getInstance().getChgRule(Collections.singletonList(chgActionId));
        DynamicObject chgRuleInfo = chgRuleMap.get(chgActionId);
        if (chgRuleInfo == null) {
            return new HashMap<>();
        }
        Set<String> targetNumberSet = new HashSet<>();
        Map<String, Set<String>> entityNumberMap = new HashMap<>();
        Map<String, Map<String, Map<String, String>>> entityNumberFieldMap = new HashMap<>();
        mappingHandle(chgRuleInfo, targetNumberSet, entityNumberMap, entityNumberFieldMap);
        if (LOGGER.isInfoEnabled()){
            LOGGER.info("employeeid:"+employeeId+",targetNumberSet:"+targetNumberSet);
        }
        // Only entities collected in targetNumberSet are queried. Assembly reads the returned map
        // by entity number, so an entity missing from it is logged and skipped there.
        Map<String, List<DynamicObject>> hrpiMap = new ReEntryServiceImpl().queryPersonDataByEmployeeId(employeeId, new ArrayList<>(targetNumberSet));
        return assembleTargetDataByMappingAndHRPIMap(hrpiMap, entityNumberMap, entityNumberFieldMap);
    }

    /**
     * Returns the change action of the newest hpfs_chgrecord whose entry targets hrpi_employee
     * with idafter equal to the employee id and whose category event equals 1010. Sorting by
     * effecttime descending lets queryOne pick the latest record, and null is returned when none
     * matches.
     */
    private Long getLatestOnBoardChgActionIdByEmployeeId(Long employeeId) {
        HRBaseServiceHelper chgRecordHelper = new HRBaseServiceHelper("hpfs_chgrecord");
        QFilter entityFilter = new QFilter("entryentity.chgentity", "=", "hrpi_employee");
        QFilter employeeFilter = new QFilter("entryentity.idafter", "=", employeeId);
        QFilter eventFilter = new QFilter("chgcategory.chgevent", "=", 1010L);
        DynamicObject chgRecord = chgRecordHelper.queryOne("chgaction", new QFilter[]{entityFilter, employeeFilter, eventFilter}, "effecttime desc");
        if (chgRecord == null) {
            return null;
        }
        return chgRecord.getDynamicObject("chgaction").getLong("id");
    }

    /*
     * 根据指南规则收集目标表单及实体、字段映射
     */
    private void mappingHandle(DynamicObject chgRuleInfo,
                               Set<String> targetNumberSet,
                               Map<String, Set<String>> entityNumberMap,
                               Map<String, Map<String, Map<String, String>>> entityNumberFieldMap) {

        // Fills the caller's collections in place: targetNumberSet collects entity numbers to
        // query, and entityNumberMap maps each source number to its target numbers.
        // entityNumberFieldMap maps source to target to field pairs, and is always created
        // together with a pair in entityNumberMap. Example: plan entry A to B with a1 to b1, plus
        // chgobject C and a row with entitysource A, fieldsource a2, chgfile c2, gives {B, C}, {A:
        // {B, C}} and {A: {B: {a1: b1}, C: {a2: c2}}}.
        DynamicObjectCollection ruleConfigs = chgRuleInfo.getDynamicObjectCollection("customentryentity");

        // 按 chgtactic 分组
        Map<DynamicObject, List<DynamicObject>> ruleConfigMap = ruleConfigs.stream()
                .collect(Collectors.groupingBy(row -> row.getDynamicObject("chgtactic")));

        // 遍历每个 chgtactic
        List<DynamicObject> tactics = new ArrayList<>(ruleConfigMap.keySet());
        // Collectors.groupingBy throws on a null key, so every row must carry a chgtactic. All
        // tactics write into the same shared collections, so later tactics add to or overwrite
        // earlier entries.
        tactics.forEach(tactic -> {
            List<DynamicObject> configList = ruleConfigMap.get(tactic);

            // 1. 获取本条记录的标准映射方案（如果有）
            DynamicObject mappingPlan = null;
            // Only the first row of the tactic that has a filemapping is used; mapping plans on
            // later rows of the same tactic are ignored.
            Optional<DynamicObject> mappingConfig = configList.stream()
                    .filter(dy -> !Objects.isNull(dy.getDynamicObject("filemapping")))
                    .findFirst();

            if (mappingConfig.isPresent()) {
                mappingPlan = mappingConfig.get().getDynamicObject("filemapping");
                DynamicObjectCollection mappingTable = mappingPlan.getDynamicObjectCollection("entryentity");

                for (DynamicObject dynamicObject : mappingTable) {
                    String sourceEntityNumber = dynamicObject.getDynamicObject("sourceentity").getString("number");
                    String targetEntityNumber = dynamicObject.getDynamicObject("targetentity").getString("number");

                    // Each target entity is queried even if its entry has no field pairs.
                    targetNumberSet.add(targetEntityNumber);

                    // 更新 entityNumberMap
                    Set<String> targetEntityNumberSet = entityNumberMap.get(sourceEntityNumber);
                    if (targetEntityNumberSet == null) {
                        targetEntityNumberSet = new HashSet<>();
                    }
                    targetEntityNumberSet.add(targetEntityNumber);
                    entityNumberMap.put(sourceEntityNumber, targetEntityNumberSet);

                    DynamicObjectCollection fieldmapping = dynamicObject.getDynamicObjectCollection("subentryentity");
                    Map<String, Map<String, String>> targetEntityNumberMap = entityNumberFieldMap.get(sourceEntityNumber);
                    if (targetEntityNumberMap == null) {
                        targetEntityNumberMap = new HashMap<>();
                    }

                    Map<String, String> fieldMap = targetEntityNumberMap.get(targetEntityNumber);
                    if (fieldMap == null) {
                        fieldMap = new HashMap<>();
                    }

                    // A repeated source field keeps the last target field written, across plan
                    // entries and tactics alike.
                    for (DynamicObject field : fieldmapping) {
                        String sourceField = field.getString("sourcefield");
                        String targetField = field.getString("targetfield");
                        fieldMap.put(sourceField, targetField);
                    }
                    // The order of these two puts does not matter, because the outer map already
                    // holds the same inner map reference.
                    entityNumberFieldMap.put(sourceEntityNumber, targetEntityNumberMap);
                    targetEntityNumberMap.put(targetEntityNumber, fieldMap);
                }
            }

            // 2. 即使 mappingPlan 为空，也要给 chgobject 字段映射
            DynamicObject chgObject = tactic.getDynamicObject("chgobject");
            if (chgObject != null) {
                String targetEntityNumber = chgObject.getString("number");
                targetNumberSet.add(targetEntityNumber);

                // 遍历 configList，为每个源实体添加字段映射
                for (DynamicObject dynamicObject : configList) {
                    String sourceEntityNumber = dynamicObject.getString("entitysource");
                    if (HRStringUtils.isNotEmpty(sourceEntityNumber)) {
                        // 更新 entityNumberMap
                        Set<String> targetEntityNumberSet = entityNumberMap.get(sourceEntityNumber);
                        if (targetEntityNumberSet == null) {
                            targetEntityNumberSet = new HashSet<>();
                        }
                        targetEntityNumberSet.add(targetEntityNumber);
                        entityNumberMap.put(sourceEntityNumber, targetEntityNumberSet);

                        // 更新 entityNumberFieldMap
                        Map<String, Map<String, String>> targetEntityNumberMap = entityNumberFieldMap.get(sourceEntityNumber);
                        if (targetEntityNumberMap == null) {
                            targetEntityNumberMap = new HashMap<>();
                        }

                        Map<String, String> fieldMap = targetEntityNumberMap.get(targetEntityNumber);
                        if (fieldMap == null) {
                            fieldMap = new HashMap<>();
                        }

                        // 添加 fieldsource → chgfile 映射
                        fieldMap.put(dynamicObject.getString("fieldsource"), dynamicObject.getString("chgfile"));

                        entityNumberFieldMap.put(sourceEntityNumber, targetEntityNumberMap);
                        targetEntityNumberMap.put(targetEntityNumber, fieldMap);
                    }
                }
            }
        });
    }

    private Map<String, List<DynamicObject>> assembleTargetDataByMappingAndHRPIMap(
            Map<String, List<DynamicObject>> hrpiMap,
            Map<String, Set<String>> entityNumberMap,
            Map<String, Map<String, Map<String, String>>> entityNumberFieldMap) {

        Map<String, List<DynamicObject>> result = new HashMap<>(32);

        // 遍历 指南的目标表的ENTITYTYPE
        for (Map.Entry<String, Set<String>> entityNumberEntry : entityNumberMap.entrySet()) {
            String hcfEntityNumber = entityNumberEntry.getKey();
            Set<String> hrpiEntityNumbers = entityNumberEntry.getValue();
            List<DynamicObject> hcfDyns = new ArrayList<>();
            // One empty object is the starting point; it is kept only if some HRPI entity supplies
            // data.
            DynamicObject hcfDynFirst = HRBaseServiceHelper.create(hcfEntityNumber).generateEmptyDynamicObject();
            hcfDyns.add(hcfDynFirst);

            boolean noHrpiDataApplied = true;

            // 遍历 HRPI的ENTITY
            for (String hrpiEntityNumber : hrpiEntityNumbers) {

                // HRPI entities are visited in HashSet order, so when single-row and multi-row
                // entities are mixed the result depends on that order. A single row fills every
                // object present at that moment, and objects cloned later are seeded from the
                // first one.
                List<DynamicObject> hrpiDyns = hrpiMap.get(hrpiEntityNumber);

                // HRPI单条：赋值到所有目标数据
                if (hrpiDyns != null && hrpiDyns.size() == 1) {
                    // The field map is never null here, because mappingHandle creates it together
                    // with the pair.
                    DynamicObject hrpiDyn = hrpiDyns.get(0);
                    Map<String, Map<String, String>> hrpiEntityNumberMap = entityNumberFieldMap.get(hcfEntityNumber);
                    // hcfField --> hrpiField
                    Map<String, String> fieldMap = hrpiEntityNumberMap.get(hrpiEntityNumber);

                    for (Map.Entry<String, String> fieldEntry : fieldMap.entrySet()) {
                        String hcfField = fieldEntry.getKey();
                        String hrpiField = fieldEntry.getValue();

                        for (DynamicObject hcfDyn : hcfDyns) {
                            setProp(hcfDyn, hcfField, hrpiDyn, hrpiField, hcfEntityNumber, hrpiEntityNumber);
                        }
                    }
                    noHrpiDataApplied = false;
                    continue;
                }
                // Several rows while the list holds one object produce one object per row, with
                // the extras seeded via HRDynamicObjectUtils.copy from the first. For example,
                // three rows give objects 0, 1 and 2, filled from rows 0, 1 and 2.
                if (hrpiDyns != null && hrpiDyns.size() > 1 && hcfDyns.size() == 1) {
                    for (int i = 0; i < hrpiDyns.size(); i++) {
                        if (i > 0) {
                            DynamicObject hcfDyn = HRBaseServiceHelper.create(hcfEntityNumber).generateEmptyDynamicObject();
                            HRDynamicObjectUtils.copy(hcfDyns.get(0), hcfDyn);
                            hcfDyns.add(hcfDyn);
                        }
                        DynamicObject hrpiDyn = hrpiDyns.get(i);
                        DynamicObject hcfDyn = hcfDyns.get(i);

                        Map<String, Map<String, String>> hrpiEntityNumberMap = entityNumberFieldMap.get(hcfEntityNumber);
                        Map<String, String> fieldMap = hrpiEntityNumberMap.get(hrpiEntityNumber);

                        for (Map.Entry<String, String> fieldEntry : fieldMap.entrySet()) {
                            String hcfField = fieldEntry.getKey();
                            String hrpiField = fieldEntry.getValue();
                            setProp(hcfDyn, hcfField, hrpiDyn, hrpiField, hcfEntityNumber, hrpiEntityNumber);
                        }
                    }
                    noHrpiDataApplied = false;
                    continue;
                }
                // After the list has expanded, a further multi-row entity is only logged, because
                // its rows are not paired with the existing objects.
                if (hrpiDyns != null && hrpiDyns.size() > 1 && hcfDyns.size() > 1) {
                    // 两边都是多条 暂未处理
                    if (LOGGER.isWarnEnabled()) {
                        LOGGER.warn("not handle, hcfEntityNumber:" + hcfEntityNumber + ", hrpiEntityNumber" + hrpiEntityNumber);
                    }
                    continue;
                }
                // Reached when the entity is missing from the HRPI result or has no rows.
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("not handle, hcfEntityNumber:" + hcfEntityNumber + ", hrpiEntityNumber" + hrpiEntityNumber);
                }
            }
            // With no data applied the blank object is dropped, so the key still appears, with an
            // empty list.
            if (noHrpiDataApplied) {
                hcfDyns = new ArrayList<>();
            }
            result.put(hcfEntityNumber, hcfDyns);
        }
        return result;
    }

    /**
     * Any failure is logged with both entity and field names and then swallowed, so one bad
     * mapping leaves only that field unset.
     */
    private void setProp(DynamicObject hcfDyn, String hcfField,
                         DynamicObject hrpiDyn, String hrpiField,
                         String hcfEntityNumber, String hrpiEntityNumber) {
        try {
            hcfDyn.set(hcfField, hrpiDyn.get(hrpiField));
        } catch (Exception e) {
            LOGGER.error("hcfDyn,hcfField --> hrpiDyn,hrpiField  error:" + hcfEntityNumber + "," + hcfField + "-->" + hrpiEntityNumber + "," + hrpiField);
            LOGGER.error(e);
        }
    }
}
