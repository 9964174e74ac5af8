/*
 * Turns one personnel change bill into saved person-file records and returns a success or fail
 * result. executeSingle runs a fixed pipeline: it assigns an event id, lets after-query plugins
 * reshape the source data, and builds ParserResult rows tactic by tactic in formatParseResult.
 * Each row carries an "entityName" and a "hisDy" history object, built from mapping plans, field
 * rule configs and work-role relations. After-format plugins run next, then executeDB validates
 * and saves the rows, followed by certificate handling, individuation, after-save plugins and a
 * log update. PerChgBizInfo is the shared mutable state: ids records, plugin entries and plugin
 * results accumulate on it across all steps.
 */
package kd.hr.hpfs.business.perchg.executor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.perchg.common.ChgLogHelper;
import kd.hr.hpfs.business.perchg.config.ConfigService;
import kd.hr.hpfs.business.perchg.executor.chgtype.ChgTypeIndividuation;
import kd.hr.hpfs.business.perchg.executor.enums.ChgLogStatusEnum;
import kd.hr.hpfs.business.perchg.executor.service.ChgLogEntryService;
import kd.hr.hpfs.business.perchg.executor.service.ExecutorDataFormatService;
import kd.hr.hpfs.business.perchg.executor.service.HRPISaveService;
import kd.hr.hpfs.business.perchg.executor.service.HRPIValidateFormattedDataService;
import kd.hr.hpfs.business.perchg.executor.service.InitDataQueryService;
import kd.hr.hpfs.business.perchg.executor.util.PerChgUtils;
import kd.hr.hpfs.business.perchg.parser.EntityParserFactory;
import kd.hr.hpfs.business.perchg.parser.Parser;
import kd.hr.hpfs.business.perchg.parser.ParserResult;
import kd.hr.hpfs.business.perchg.parser.util.ParserUtil;
import kd.hr.hpfs.business.perchg.service.IAfterDataQueryPluginService;
import kd.hr.hpfs.business.perchg.service.IAfterDataSavedPluginService;
import kd.hr.hpfs.business.service.ChgPluginService;
import kd.hr.hpfs.business.service.ChgRecordService;
import kd.hr.hpfs.business.service.cert.HRCertServiceHelper;
import kd.hr.hpfs.business.service.relatiolservice.ChangePersonRelService;
import kd.hr.hpfs.common.constants.ChgStrategyConstants;
import kd.hr.hpfs.common.constants.PerModelConstants;
import kd.hr.hpfs.common.enums.ChgPluginOccasionEnum;
import kd.hr.hpfs.common.model.ChangeModel;
import kd.hr.hpfs.common.perchg.PerChgBizOperateType;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizResult;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgFlowTypeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;
import kd.sdk.hr.hpfs.common.constants.ChgConstants;
import kd.sdk.hr.hpfs.common.perchg.PerChgConstants;

/**
 * Used through one shared instance with no per-call fields, so all per-call state lives in the
 * PerChgBizInfo, the source-data map and local variables. The implemented constant interfaces
 * supply PERSON_MODEL_PAGES, which updateIdsRecord iterates.
 */
@SuppressWarnings("unchecked")
public class ExecutorService extends EntityParserFactory implements PerModelConstants,
        ChgConstants, ChgStrategyConstants, PerChgConstants {

    private static final Log LOGGER = LogFactory.getLog(ExecutorService.class);

    /**
     * Created eagerly when the class loads; every caller of getInstance shares this object.
     */
    private static final ExecutorService EXECUTORSERVICE = new ExecutorService();

    public static ExecutorService getInstance() {
        return EXECUTORSERVICE;
    }

    /**
     * Resolves the change action and change rule from ConfigService using the bill info and config
     * map, and takes the guide base from the "chgGuideBase" key. If that key is absent the guide
     * is null, and the first plugin step throws a NullPointerException, which the other overload
     * turns into a fail result.
     */
    public PerChgBizResult executeSingle(PerChgBizInfo bizInfo, PerChgBizOperateType operateType, Map<String, Object> config, Map<String, List<DynamicObject>> sourceData) {
        ConfigService configService = ConfigService.getInstance();
        DynamicObject chgActionInfo = configService.getChgActionByBizInfo(bizInfo, config);
        DynamicObject chgRuleInfo = configService.getChgRuleByBizInfo(bizInfo, config);
        DynamicObject chgGuideBase = (DynamicObject) config.get("chgGuideBase");

        return executeSingle(bizInfo, operateType, sourceData, chgActionInfo, chgRuleInfo, chgGuideBase);
    }

    /**
     * The step order matters. The event id must exist before any plugin sees bizInfo, and
     * after-query plugins may change sourceData before it is parsed. The save must finish before
     * certificate handling, individuation and after-save plugins, because they read the saved
     * result.
     */
    public PerChgBizResult executeSingle(PerChgBizInfo bizInfo, PerChgBizOperateType operateType, Map<String, List<DynamicObject>> sourceData, DynamicObject chgActionInfo,
                                         DynamicObject chgRuleInfo, DynamicObject chgGuideBase) {
        PerChgBizResult bizResult;

        // Only RuntimeException is caught below. Interrupting plugin failures are thrown as
        // KDException from inside stream lambdas, so they must be unchecked and also end up in
        // this catch.
        try {
            // 1-数据引擎初始化
            generateId(bizInfo);

            // 数据源插件
            performPluginAfterQuery(sourceData, bizInfo, chgGuideBase, ChgPluginOccasionEnum.AFTER_DATA_QUERIED.getCode());

            // 2-源数据处理
            List<ParserResult> parserResults = formatParseResult(sourceData, chgRuleInfo, bizInfo);

            // 数据格式化后插件
            ChgPluginService.getInstance().performPlugin(parserResults, bizInfo, sourceData, chgActionInfo, chgRuleInfo, chgGuideBase, ChgPluginOccasionEnum.AFTER_DATA_FORMATTED.getCode());

            // 3-执行保存
            bizResult = executeDB(parserResults, operateType, bizInfo);
            // 3.1-计算证件
            new InitDataQueryService().quitAndUpdPerserLen(bizInfo);
            // Runs after the save and the service-length update, working from the same parser
            // results and the possibly plugin-modified source data.
            HRCertServiceHelper.licenseExcute(bizInfo, parserResults, sourceData);
            // 4-包装结果
            wrapBizResultByChgConfig(bizResult, chgActionInfo);
            // 5-变动个性化
            ChgTypeIndividuation.getInstance().execute(bizResult, bizInfo, operateType, chgActionInfo, parserResults);
            // 6-数据保存后插件
            performPluginAfterSave(bizResult, bizInfo, operateType, chgActionInfo, parserResults, chgGuideBase, ChgPluginOccasionEnum.AFTER_DATA_SAVED.getCode());
            // 7- 更新日志备注
            ChgLogHelper.updateLogResult(bizInfo, bizResult, ChgLogStatusEnum.MAIN_SUCCESS.getFlag());
        } catch (RuntimeException e) {
            // Any runtime failure, at any step, becomes a fail result carrying the full
            // stack-trace text. The change log is then marked with the FAIL flag instead of
            // MAIN_SUCCESS.
            LOGGER.error("*****PerChg Found Error***** : ", e);
            bizResult = PerChgBizResult.fail(bizInfo.getBillId(), bizInfo.getBillSource(), ExceptionUtils.getExceptionStackTraceMessage(e));
            ChgLogHelper.updateLogResult(bizInfo, bizResult, ChgLogStatusEnum.FAIL.getFlag());
            return bizResult;
        } finally {
            // Cleared on both the success and failure paths so a reused thread does not carry the
            // employee models into the next bill.
            ChgTypeIndividuation.THREAD_LOCAL_PREEMPLOYEEMODEL.remove();
            ChgTypeIndividuation.THREAD_LOCAL_EMPLOYEEMODEL.remove();
        }
        return bizResult;
    }

    /**
     * Selects the guide's plugin rows whose occasion matches and runs them in ascending "seq"
     * order. Each plugin class is loaded by name and created through its no-arg constructor, then
     * given the live sourceData map to change in place. Each plugin's outcome is stored on bizInfo
     * under its number.
     */
    private void performPluginAfterQuery(Map<String, List<DynamicObject>> sourceData, PerChgBizInfo bizInfo, DynamicObject chgGuideBase, String occasion) {
        DynamicObjectCollection pluginCollection = chgGuideBase.getDynamicObjectCollection("entryentity");

        pluginCollection.stream().filter(row -> HRStringUtils.equals(occasion, row.getString("plugin.occasion")))
                .sorted(Comparator.comparing(row -> row.getInt("seq")))
                .forEach(plugin -> {
            bizInfo.addPluginEntry(plugin);
            String className = plugin.getString("plugin.pluginpath");
            boolean interrupted = plugin.getBoolean("isinterrupted");
            String pluginNumber = plugin.getString("plugin.number");
            try {
                // ClassNotFoundException, instantiation errors and a ClassCastException from a
                // class that does not implement the interface are all caught by the catch-all
                // below.
                Class<?> pluginClass = Class.forName(className);

                DynamicObjectCollection collection = plugin.getDynamicObjectCollection("subentryentity");

                Map<String, String> paramMap = new HashMap<>();

                // Parameter rows become a name-to-value map. If two rows share a param name, the
                // later row overwrites the earlier one.
                collection.forEach(row -> paramMap.put(row.getString("param"), row.getString("value")));

                IAfterDataQueryPluginService dataQueryPluginService = (IAfterDataQueryPluginService) pluginClass.newInstance();

                dataQueryPluginService.formatSourceData(sourceData, bizInfo, paramMap);

                // An empty string marks success in the plugin result map. On failure the exception
                // message is stored instead.
                bizInfo.putPluginResMap(pluginNumber, "");
            } catch (Exception e) {
                LOGGER.error("IAfterDataFormatPluginService plugin error", e);
                bizInfo.putPluginResMap(pluginNumber, e.getMessage());
                // A non-interrupting plugin failure is only logged and recorded, and the loop
                // moves on to the next plugin. An interrupting one stops the remaining plugins and
                // fails the whole bill.
                if(interrupted) {
                    throw new KDException(new ErrorCode("IAfterDataFormatPluginService error", e.getMessage()), e);
                }
            }
        });
    }

    /**
     * Same selection, ordering and error rules as the after-query plugins, but the plugin receives
     * the saved result and the parser results. An interrupting failure here still replaces the
     * success result with a fail result, even though executeDB has already run.
     */
    private void performPluginAfterSave(PerChgBizResult bizResult, PerChgBizInfo bizInfo, PerChgBizOperateType operateType, DynamicObject chgActionInfo, List<ParserResult> parserResults, DynamicObject chgGuideBase, String occasion) {
        DynamicObjectCollection pluginCollection = chgGuideBase.getDynamicObjectCollection("entryentity");

        pluginCollection.stream().filter(row -> HRStringUtils.equals(occasion, row.getString("plugin.occasion")))
                .sorted(Comparator.comparing(row -> row.getInt("seq")))
                .forEach(plugin -> {
            boolean interrupted = plugin.getBoolean("isinterrupted");
            String pluginNumber = plugin.getString("plugin.number");
            try {
                // The plugin entry is registered inside the try, so it is added before any loading
                // error is recorded.
                bizInfo.addPluginEntry(plugin);
                String className = plugin.getString("plugin.pluginpath");
                DynamicObjectCollection collection = plugin.getDynamicObjectCollection("subentryentity");

                Map<String, String> param = new HashMap<>();

                collection.forEach(row -> param.put(row.getString("param"), row.getString("value")));

                Class<?> pluginClass = Class.forName(className);

                IAfterDataSavedPluginService savedPluginService = (IAfterDataSavedPluginService)pluginClass.newInstance();

                savedPluginService.afterDataSaved(bizResult, bizInfo, operateType, chgActionInfo, parserResults, param);

                bizInfo.putPluginResMap(pluginNumber, "");
            } catch (Exception e) {
                LOGGER.error("IAfterDataSavedPluginService plugin error", e);
                bizInfo.putPluginResMap(pluginNumber, e.getMessage());
                if(interrupted) {
                    throw new KDException(new ErrorCode("IAfterDataSavedPluginService error", e.getMessage()), e);
                }
            }
        });
    }

    private void wrapBizResultByChgConfig(PerChgBizResult bizResult, DynamicObject chgActionInfo) {
        // Copies the action's "action_id" onto the result as the message-sync action id.
        bizResult.setMsgSynActionId(chgActionInfo.getLong("action_id"));
    }

    /**
     * Must run first in the pipeline. It takes a new long id from the ORM id generator for
     * "hrpi_event", resets the old file id to 0, and names the event entity.
     */
    private void generateId(PerChgBizInfo bizInfo) {
        bizInfo.setEventId(ORM.create().genLongId("hrpi_event"));
        bizInfo.setOldErfileId(0L);
        bizInfo.setEventEntity("hrpi_event");
    }

    /**
     * Groups the rule's "customentryentity" rows by their change tactic and runs the tactics in
     * ascending "index" order. Each tactic produces its own result list; non-empty lists get a
     * change-log entry and are appended to the combined list. Because they are appended,
     * later-indexed tactics' rows come after earlier ones. Finally, person-model pages that no
     * tactic touched are given records.
     */
    private List<ParserResult> formatParseResult(Map<String, List<DynamicObject>> sourceData, DynamicObject chgRuleInfo, PerChgBizInfo bizInfo) {
        DynamicObjectCollection ruleConfigs = chgRuleInfo.getDynamicObjectCollection("customentryentity");
        // Collectors.groupingBy rejects a null key. A row without a tactic therefore throws a
        // NullPointerException, which executeSingle reports as a failure.
        final Map<DynamicObject, List<DynamicObject>> ruleConfigMap = ruleConfigs.stream().collect(Collectors.groupingBy(row -> row.getDynamicObject("chgtactic")));

        List<DynamicObject> tactics = new ArrayList<>(ruleConfigMap.keySet());

        // Example: tactics with index 3, 1 and 2 are processed in the order 1, 2, 3.
        tactics.sort(Comparator.comparingInt(tactic -> tactic.getInt("index")));

        List<ParserResult> results = new ArrayList<>(16);

        // Computed from the full tactic set, before filterTactics removes any tactics, and shared
        // by every tactic's field-rule pass.
        Map<String, Object> workRoleMap = getWorkRoleValueMap(ruleConfigs, sourceData, ruleConfigMap);

        // 判断是否异动人员包含一些异动类型的，需特殊处理
        filterTactics(bizInfo, tactics, sourceData);

        tactics.forEach(tactic -> {
            DynamicObject chgObject = tactic.getDynamicObject("chgobject");

            List<DynamicObject> configList = ruleConfigMap.get(tactic);

            String chgMode = tactic.getString("chgmode");

            DynamicObject mappingPlan = null;

            // Only the first config row of the tactic that carries a file-mapping plan is used.
            // Plans on other rows of the same tactic are ignored.
            Optional<DynamicObject> mappingConfig = configList.stream().filter(dy -> Objects.nonNull(dy.getDynamicObject("filemapping"))).findFirst();

            if (mappingConfig.isPresent()) {
                mappingPlan = mappingConfig.get().getDynamicObject("filemapping");
            }

            List<ParserResult> tacticResult = new ArrayList<>();

            // A tactic without a change object produces rows only from a mapping plan. Without
            // either, it contributes nothing.
            if (Objects.isNull(chgObject)) {
                if (mappingPlan != null) {
                    formatMappingResult(sourceData, chgRuleInfo, tacticResult, bizInfo, mappingPlan, chgMode, tactic.getLong("id"));
                }
            } else {
                String targetTable = chgObject.getString("number");
                if (HRStringUtils.equals(targetTable, "hrpi_personrolerel")) {
                    // Skips only this tactic. Work-role relation rows are instead produced from
                    // empposorgrel rows in specialPerformWorkRole.
                    return;
                }

                // 根据配置组装异动
                if (mappingPlan != null) {
                    formatMappingResult(sourceData, chgRuleInfo, tacticResult, bizInfo, mappingPlan, chgMode, tactic.getLong("id"));
                }

                // Runs after the mapping step, so tacticResult may already hold mapped rows.
                // formatData's default branch then adds no rows, but the configured field values
                // are still applied to the mapped rows.
                formatRuleConfigResult(tacticResult, configList, sourceData, tactic, bizInfo, chgMode, workRoleMap, tactic.getLong("id"));
            }

            if(PerChgUtils.isReemployment(bizInfo)){
                formatFirstjoincomdate(tacticResult, sourceData);
            }

            // Date normalisation runs last, after work-role rows have been appended. Every row
            // therefore needs a non-null "hisDy".
            tacticResult.forEach(result -> setSysDateAndEnddate(result, chgMode));

            // An empty tactic creates no log entry and adds nothing to the combined results.
            if(!CollectionUtils.isEmpty(tacticResult)) {
                // 生成/更新异动日志分录
                ChgLogEntryService.getInstance().formatLogEntry(tactic.getLong("id"), bizInfo, tacticResult);
                results.addAll(tacticResult);
            }

        });

        // 对原数据中未找到的记录进行修正
        updateIdsRecord(bizInfo, sourceData);

        return results;
    }

    /**
     * Event 1010 removes onboarding tactics when the bill is not a cadre bill. Independently, when
     * the new person is not to be created, the tactic with id 1010 is removed.
     */
    private void filterTactics(PerChgBizInfo bizInfo, List<DynamicObject> tactics, Map<String, List<DynamicObject>> sourceData) {
        if (bizInfo.getChgEventId() == 1010L) {
            specialFilterOnbrdTactics(bizInfo, tactics, sourceData);
        }
        if (PerChgUtils.skipCreateNewPerson(bizInfo)) {
            tactics.removeIf(tactic -> 1010L == tactic.getLong("id"));
        }
    }

    /**
     * 单据未标记为干部时，移除策略2680与2700
     */
    private void specialFilterOnbrdTactics(PerChgBizInfo bizInfo, List<DynamicObject> tactics, Map<String, List<DynamicObject>> sourceData ) {
        // Only the first row stored under the bill source key is inspected. A missing or empty
        // list leaves the tactics unchanged.
        List<DynamicObject> billSources = sourceData.get(bizInfo.getBillSource());
        if(Objects.nonNull(billSources) && billSources.size() >0) {
            DynamicObject billSource = billSources.get(0);
            DataEntityPropertyCollection properties = billSource.getDataEntityType().getProperties();
            // A bill type that has no "iscadre" property is treated the same as one whose value is
            // "0" or "false". Any other value keeps both tactics.
            if (!properties.containsKey("iscadre") ||
                    HRStringUtils.equals("0", billSource.getString("iscadre"))
                            ||  HRStringUtils.equals("false", billSource.getString("iscadre"))) {
                tactics.removeIf(tactic -> 2680L == tactic.getLong("id")
                        || 2700L == tactic.getLong("id"));
            }
        }
    }
    /**
     * Only entities that have both "sysenddate" and "enddate" are adjusted. For ADD_NEW with a
     * system end date, the end date is set to match it. Otherwise, when the system end date is the
     * maximum date but the end date is day D, the system end date becomes D+1. In the remaining
     * cases with a system end date S, the end date becomes S−1, so an end date also at the maximum
     * ends one day before it.
     */
    private void setSysDateAndEnddate(ParserResult parseresult, String chgMode) {
        DynamicObject dyn = (DynamicObject)parseresult.getParserParam().get("hisDy");
        DataEntityPropertyCollection collection = dyn.getDataEntityType().getProperties();
        // 历史表赋值
        if(collection.get("sysenddate") != null && collection.get("enddate") != null) {
            if (HRStringUtils.equals(chgMode, ChgModeEnum.ADD_NEW.getChgMode()) && Objects.nonNull(dyn.getDate("sysenddate"))) {
                dyn.set("enddate", dyn.getDate("sysenddate"));
            } else {
                Date endDate = dyn.getDate("enddate");
                Date sysEndDate = dyn.getDate("sysenddate");
                if (Objects.nonNull(sysEndDate) && Objects.nonNull(endDate) && sysEndDate.getTime() == HRBaseUtils.getMaxEndDate().getTime() && endDate.getTime() != HRBaseUtils.getMaxEndDate().getTime()) {
                    dyn.set("sysenddate", HRDateTimeUtils.addDay(endDate, 1L));
                } else if(Objects.nonNull(sysEndDate)){
                    dyn.set("enddate", HRDateTimeUtils.addDay(sysEndDate, -1L));
                }
            }
        }
        // 兼容现有配置的异常开始日期大于结束日期的情况
        if(collection.get("startdate") != null &&
                collection.get("enddate") != null
                && Objects.nonNull(dyn.getDate("startdate"))
                && Objects.nonNull(dyn.getDate("enddate"))){
            // Example: start on day 10 and end on day 5 becomes start and end both on day 10, so
            // start is never after end.
            if (HRDateTimeUtils.dayAfter(dyn.getDate("startdate"), dyn.getDate("enddate"))) {
                dyn.set("enddate", dyn.getDate("startdate"));
            }

        }

    }

    /**
     * Builds the "role", "special" and, on the mapping path only, "person" values used for
     * work-role relations. A mapping-plan table targeting hrpi_personrolerel takes priority.
     * Otherwise the hrpi_personrolerel tactic's "role" and "special" rows are read. Without a role
     * row the map stays empty, and performWorkRole later logs and skips.
     */
    private Map<String, Object> getWorkRoleValueMap(DynamicObjectCollection ruleConfigs, Map<String, List<DynamicObject>> sourceData, Map<DynamicObject, List<DynamicObject>> ruleConfigMap) {
        Map<String, Object> workRoleValueMap = new HashMap<>();

        DynamicObject workRoleMappingTable = getWorkRoleMappingTable(ruleConfigs);

        if (workRoleMappingTable != null) {
            return getValueFromMapping(workRoleMappingTable, sourceData);
        }

        // groupingBy builds a HashMap, so if several tactics target hrpi_personrolerel, the one
        // picked follows the map's key iteration order, not "index".
        DynamicObject workRoleTactic = ruleConfigMap.keySet().stream()
                .filter(row -> row.get("chgobject") != null &&
                        HRStringUtils.equals(row.getDynamicObject("chgobject").getString("number"), "hrpi_personrolerel")).findFirst().orElse(null);

        if (workRoleTactic == null) {
            return workRoleValueMap;
        }

        List<DynamicObject> workRuleConfigs = ruleConfigMap.get(workRoleTactic);

        DynamicObject roleConfig = workRuleConfigs.stream().filter(row -> HRStringUtils.equals(row.getString("chgfile"), "role")).findFirst().orElse(null);

        if (Objects.isNull(roleConfig)) {
            return workRoleValueMap;
        }

        Object role = getWorkRoleValue(roleConfig, sourceData);

        workRoleValueMap.put("role", role);

        DynamicObject specialConfig = workRuleConfigs.stream().filter(row -> HRStringUtils.equals(row.getString("chgfile"), "special")).findFirst().orElse(null);

        if (Objects.isNull(specialConfig)) {
            // A missing "special" row defaults to "0", which means no leader persons are passed
            // on.
            workRoleValueMap.put("special", "0");
            return workRoleValueMap;
        }

        //特殊字段赋值
        Object leaderType = getWorkRoleValue(specialConfig, sourceData);

        workRoleValueMap.put("special", leaderType);

        return workRoleValueMap;
    }

    /**
     * Reads the configured field from the first row of the configured source entity. It returns
     * null when the entity or field name is blank, or when that entity has no rows.
     */
    private Object getWorkRoleValue(DynamicObject config, Map<String, List<DynamicObject>> sourceData) {
        String entitySource = config.getString("entitysource");
        String fieldSource = config.getString("fieldsource");

        if (HRStringUtils.isEmpty(entitySource) || HRStringUtils.isEmpty(fieldSource)) {
            return null;
        }

        List<DynamicObject> dynamicObjectList = sourceData.get(entitySource);

        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return null;
        }

        return dynamicObjectList.get(0).get(fieldSource);
    }

    /**
     * Scans the config rows in order and returns the first table row, not the plan, whose target
     * entity is hrpi_personrolerel. It returns null if no plan has such a row.
     */
    private DynamicObject getWorkRoleMappingTable(DynamicObjectCollection ruleConfigs) {
        for (DynamicObject ruleConfig : ruleConfigs) {
            DynamicObject mappingPlan = ruleConfig.getDynamicObject("filemapping");

            if (mappingPlan == null) {
                continue;
            }

            DynamicObjectCollection tableEntry = mappingPlan.getDynamicObjectCollection("entryentity");

            if (CollectionUtils.isEmpty(tableEntry)) {
                continue;
            }

            DynamicObject tableMapping = tableEntry.stream().filter(row -> HRStringUtils.equals(row.getDynamicObject("targetentity").getString("number"), "hrpi_personrolerel"))
                    .findFirst().orElse(null);

            if (tableMapping != null) {
                return tableMapping;
            }
        }

        return null;
    }

    private void formatMappingResult(Map<String, List<DynamicObject>> sourceData, DynamicObject chgRuleInfo, List<ParserResult> parserResults, PerChgBizInfo bizInfo, DynamicObject mappingPlan, String chgMode, long tacticId) {
        // Delegates unchanged to parserEntity.
        parserEntity(sourceData, chgRuleInfo, parserResults, bizInfo, mappingPlan, chgMode, tacticId);
    }

    /**
     * Builds the tactic's rows and then applies the configured field values to each of them. The
     * first configured source entity with rows is not read here; it becomes the "appointed" source
     * and is passed, with its target-to-source field map, to formatData for row building.
     * Afterwards, position rows get dark-position handling and employment rows get their status
     * period refreshed.
     */
    private void formatRuleConfigResult(List<ParserResult> tacticResult, List<DynamicObject> configList, Map<String, List<DynamicObject>> sourceData, DynamicObject tactic, PerChgBizInfo bizInfo, String chgMode, Map<String, Object> workRoleMap, long tacticId) {
        String changeObject = tactic.getString("chgobject_id");

        StringBuilder appointedSourceBuilder = new StringBuilder();

        Map<String, String> appointedValue2FieldMap = new HashMap<>();

        Map<String, Object> value2FieldMap = formatValue2FieldMap(configList, sourceData, changeObject, appointedSourceBuilder, appointedValue2FieldMap, bizInfo);

        String appointedSource = appointedSourceBuilder.toString();

        formatData(tacticResult, changeObject, sourceData, bizInfo, chgMode, workRoleMap, tacticId, appointedSource, appointedValue2FieldMap);

        tacticResult.forEach(result -> {
            DynamicObject dyn = (DynamicObject) result.getParserParam().get("hisDy");

            String dynEntityName = dyn.getDataEntityType().getName();

            DataEntityPropertyCollection collection = dyn.getDataEntityType().getProperties();

            // A value is written only when its key names a property of the row's entity. So a
            // "field_id" companion key takes effect only where such a property exists, and a null
            // value clears the property.
            value2FieldMap.entrySet().stream().filter(entry -> HRStringUtils.isNotEmpty(entry.getKey()) && collection.get(entry.getKey()) != null)
                    .forEach(entry -> {
                        // For hrpi_emporgrelall, a DynamicObject value is stored as its "name", a
                        // Long as its decimal text, and any other value type is not written.
                        if (HRStringUtils.equals(dynEntityName, "hrpi_emporgrelall")) {
                            if (entry.getValue() instanceof DynamicObject) {
                                dyn.set(entry.getKey(), ((DynamicObject) entry.getValue()).get("name"));
                            } else if (entry.getValue() instanceof Long) {
                                dyn.set(entry.getKey(), String.valueOf(entry.getValue()));
                            }
                        } else {
                            dyn.set(entry.getKey(), entry.getValue());
                        }
                    });
        });

        if (changeObject.equals("hrpi_depemp") || changeObject.equals("hrpi_empposorgrel")) {
            ChangePersonRelService.getInstance().doChangePositionByDarkPosition(tacticResult);
        }

        // Recomputed per row from the row's actual "laborrelstatus", which may come from the
        // source rather than from the config map, and only where the entity has "labrelstatusprd".
        if (changeObject.equals("hrpi_empentrel")) {
            tacticResult.forEach(row -> {
                DynamicObject dyn = (DynamicObject) row.getParserParam().get("hisDy");
                Object status = dyn.get("laborrelstatus");
                DataEntityPropertyCollection properties = dyn.getDynamicObjectType().getProperties();

                if (properties.get("labrelstatusprd") != null) {
                    dyn.set("labrelstatusprd", getLaborStatusProd(status));
                }
            });
        }
    }
    /**
     * On reemployment, copies "firstjoincomdate" from the current-version old service-length
     * record onto the first newly built hrpi_perserlen row. A current version is one whose
     * "iscurrentversion" is "1" or "true". The date is kept only if the old record has one.
     */
    private void formatFirstjoincomdate(List<ParserResult> tacticResult, Map<String, List<DynamicObject>> sourceData){
        DynamicObject newPersonLenDy = tacticResult.stream()
                .filter(row -> HRStringUtils.equals((String) row.getParserParam().get("entityName"), "hrpi_perserlen"))
                .map(row -> (DynamicObject) row.getParserParam().get("hisDy"))
                .findFirst()
                .orElse(null);
        if (Objects.isNull(newPersonLenDy)) {
            return;
        }

        // When a new hrpi_perserlen row exists, sourceData must contain an hrpi_perserlen list,
        // even an empty one; a missing list throws when streamed.
        List<DynamicObject> oldPersonLenDys = sourceData.get("hrpi_perserlen");
        DynamicObject oldPersonLenDy = oldPersonLenDys.stream()
                .filter(dy -> HRStringUtils.equals(dy.getString("iscurrentversion"), "1") ||
                        HRStringUtils.equals(dy.getString("iscurrentversion"), "true"))
                .findFirst().orElse(null);

        if(Objects.nonNull(oldPersonLenDy) && Objects.nonNull(oldPersonLenDy.get("firstjoincomdate")) && Objects.nonNull(newPersonLenDy)){
            newPersonLenDy.set("firstjoincomdate", oldPersonLenDy.get("firstjoincomdate"));
        }
    }

    private void formatData(List<ParserResult> tacticResult, String changeObject, Map<String, List<DynamicObject>> sourceData, PerChgBizInfo bizInfo, String chgMode, Map<String, Object> workRoleMap, long tacticId, String appointedSource, Map<String, String> appointedValue2FieldMap) {
        // Three change objects build a fixed set of related pages together and then link them to
        // new parent ids. Any other object is built on its own only when nothing has been produced
        // yet, so mapped rows are not duplicated.
        switch (changeObject) {
            case "hrpi_empentrel":
                formatEmployee(tacticResult, sourceData, bizInfo, chgMode, tacticId, appointedSource, appointedValue2FieldMap);
                break;
            case "hrpi_empposorgrel":
                formatDepEmp(tacticResult, sourceData, bizInfo, chgMode, workRoleMap, tacticId, appointedSource, appointedValue2FieldMap);
                break;
            case "hrpi_managingscope":
                formatCmpEmp(tacticResult, sourceData, bizInfo, chgMode, tacticId, appointedSource, appointedValue2FieldMap);
                break;
            default:
                if (tacticResult.isEmpty() && HRStringUtils.isNotEmpty(changeObject)) {
                    List<ParserResult> defaultChgObject = ExecutorDataFormatService.formatNewHisWithoutMap(sourceData, changeObject, bizInfo, chgMode, tacticId, appointedSource, appointedValue2FieldMap);
                    tacticResult.addAll(defaultChgObject);
                }
        }
    }

    /**
     * Builds hrpi_employee and hrpi_empentrel rows in one pass. For ADD_NEW only, each employment
     * row is linked to the new employee id on bizInfo. Each employee row with a null boid has it
     * normalised to 0; a non-zero boid is left unchanged.
     */
    private void formatEmployee(List<ParserResult> tacticResult, Map<String, List<DynamicObject>> sourceData, PerChgBizInfo bizInfo, String chgMode, long tacticId, String appointedSource, Map<String, String> appointedValue2FieldMap) {
        List<String> pages = Arrays.asList("hrpi_employee", "hrpi_empentrel");

        ExecutorDataFormatService.formatNewHisWithoutMap(tacticResult, sourceData, bizInfo, chgMode, pages, tacticId, appointedSource, appointedValue2FieldMap);

        if (!HRStringUtils.equals(chgMode, ChgModeEnum.ADD_NEW.getChgMode())) {
            return;
        }

        tacticResult.stream()
                .filter(row -> HRStringUtils.equals((String) row.getParserParam().get("entityName"), "hrpi_empentrel"))
                .forEach(row -> {
                    DynamicObject dyn = (DynamicObject) row.getParserParam().get("hisDy");

                    dyn.set("employee", bizInfo.getNewEmployeeId());
                });

        tacticResult.stream()
                .filter(row -> HRStringUtils.equals((String) row.getParserParam().get("entityName"), "hrpi_employee"))
                .forEach(row -> {
                    DynamicObject dyn = (DynamicObject) row.getParserParam().get("hisDy");

                    if (dyn.get("boid") == null || ((Long) dyn.get("boid")) == 0L) {
                        dyn.set("boid", 0L);
                    }
                });
    }

    /**
     * Builds hrpi_cmpemp and hrpi_managingscope rows together. For ADD_NEW, each managing-scope
     * row is linked to the new cmpemp id on bizInfo.
     */
    private void formatCmpEmp(List<ParserResult> tacticResult, Map<String, List<DynamicObject>> sourceData, PerChgBizInfo bizInfo, String chgMode, long tacticId, String appointedSource, Map<String, String> appointedValue2FieldMap) {
        List<String> pages = Arrays.asList("hrpi_cmpemp", "hrpi_managingscope");

        ExecutorDataFormatService.formatNewHisWithoutMap(tacticResult, sourceData, bizInfo, chgMode, pages, tacticId, appointedSource, appointedValue2FieldMap);

        if (!HRStringUtils.equals(chgMode, ChgModeEnum.ADD_NEW.getChgMode())) {
            return;
        }

        tacticResult.stream()
                .filter(row -> HRStringUtils.equals((String) row.getParserParam().get("entityName"), "hrpi_managingscope"))
                .forEach(row -> {
                    DynamicObject dyn = (DynamicObject) row.getParserParam().get("hisDy");
                    dyn.set("cmpemp", bizInfo.getNewComempId());
                });
    }

    /**
     * Builds the three department-related pages together. For ADD_NEW, each empposorgrel and
     * emporgrelall row is linked to the new depemp id. Work-role processing then runs for every
     * mode, and it returns early on its own for UPDATE.
     */
    private void formatDepEmp(List<ParserResult> tacticResult, Map<String, List<DynamicObject>> sourceData, PerChgBizInfo bizInfo, String chgMode, Map<String, Object> workRoleMap, long tacticId, String appointedSource, Map<String, String> appointedValue2FieldMap) {
        List<String> pages = Arrays.asList("hrpi_depemp", "hrpi_empposorgrel", "hrpi_emporgrelall");

        ExecutorDataFormatService.formatNewHisWithoutMap(tacticResult, sourceData, bizInfo, chgMode, pages, tacticId, appointedSource, appointedValue2FieldMap);

        if (HRStringUtils.equals(chgMode, ChgModeEnum.ADD_NEW.getChgMode())) {
            tacticResult.stream()
                    .filter(row -> HRStringUtils.equals((String) row.getParserParam().get("entityName"), "hrpi_empposorgrel") ||
                            HRStringUtils.equals((String) row.getParserParam().get("entityName"), "hrpi_emporgrelall"))
                    .forEach(row -> {
                        DynamicObject dyn = (DynamicObject) row.getParserParam().get("hisDy");

                        dyn.set("depemp", bizInfo.getNewDepempId());
                    });
        }

        specialPerformWorkRole(workRoleMap, sourceData, chgMode, tacticResult, bizInfo.getChgEventId(), bizInfo);
    }

    /**
     * Adds or invalidates work-role relations for the selected empposorgrel rows and appends the
     * resulting rows to parserResults. A mode other than ADD_NEW, INVALID or UPDATE selects no
     * rows and returns at the empty check. So the else branch is reached only for INVALID.
     */
    private void specialPerformWorkRole(Map<String, Object> workRoleMap, Map<String, List<DynamicObject>> sourceData, String chgMode, List<ParserResult> parserResults, Long eventId, PerChgBizInfo bizInfo) {
        if (HRStringUtils.equals(chgMode, ChgModeEnum.UPDATE.getChgMode())) {
            LOGGER.warn("CHG_HPFS_WARN-performWorkRole: chgMode is update");
            return;
        }
        List<DynamicObject> empPosRel = parserResults.stream()
                .filter(row -> HRStringUtils.equals((String) row.getParserParam().get("entityName"), "hrpi_empposorgrel"))
                .map(row -> (DynamicObject) row.getParserParam().get("hisDy"))
                .filter(row -> filterEmpposByChgMode(row, chgMode, bizInfo))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(empPosRel)) {
            LOGGER.warn("CHG_HPFS_WARN-performWorkRole: empPosRel is null");
            return;
        }

        if (HRStringUtils.equals(chgMode, ChgModeEnum.ADD_NEW.getChgMode())) {
            performWorkRoleAdd(workRoleMap, empPosRel, chgMode, parserResults, eventId, bizInfo);
        } else {
            performWorkRoleInvalid(empPosRel, chgMode, parserResults, eventId, bizInfo);
        }
    }

    /**
     * ADD_NEW keeps rows with business status "1" and boid 0, that is, new records. INVALID keeps
     * rows with business status "2". Every other mode keeps nothing.
     */
    private boolean filterEmpposByChgMode(DynamicObject empDy, String chgMode, PerChgBizInfo bizInfo) {
        Long eventId = bizInfo.getChgEventId();
        Long oldDepempId = bizInfo.getOldDepempId();

        if (HRStringUtils.equals(chgMode, ChgModeEnum.ADD_NEW.getChgMode())) {
            return HRStringUtils.equals(empDy.getString("businessstatus"), "1") && empDy.getLong("boid") == 0L;
        }
        if (HRStringUtils.equals(chgMode, ChgModeEnum.INVALID.getChgMode())) {
            // 事件1050时还需匹配原部门人员
            if (eventId == 1050L) {
                return HRStringUtils.equals(empDy.getString("businessstatus"), "2") && empDy.getLong("depemp.id") == oldDepempId;
            }
            return HRStringUtils.equals(empDy.getString("businessstatus"), "2");
        }
        return false;
    }

    private void performWorkRoleAdd(Map<String, Object> workRoleMap, List<DynamicObject> empPosRel, String chgMode, List<ParserResult> parserResults, Long eventId, PerChgBizInfo bizInfo) {
        // Each selected new position row gets the same role, leader flag and person list from
        // workRoleMap.
        empPosRel.forEach(emp -> performWorkRole(workRoleMap, emp, chgMode, eventId, parserResults, bizInfo));
    }

    private void performWorkRoleInvalid(List<DynamicObject> empPosRel, String chgMode, List<ParserResult> parserResults, Long eventId, PerChgBizInfo bizInfo) {
        // Invalidation passes no role and no persons; parserPersonRelRes turns the mode into
        // operation type "0".
        empPosRel.forEach(row -> parserPersonRelRes(null, Collections.emptyList(), row, chgMode, eventId, parserResults, bizInfo));
    }

    /**
     * Reads the first row of the mapping table's source entity. A "person" field collects the
     * "fbasedataid_id" of each entry in a multi-value collection, and several person fields
     * accumulate. A "role" field takes a base-data object, and the last such field wins. A
     * "special" field takes a string and defaults to "0". An empty source returns an empty map, so
     * no role is found later.
     */
    private Map<String, Object> getValueFromMapping(DynamicObject mappingTable, Map<String, List<DynamicObject>> sourceData) {
        String sourceEntityName = mappingTable.getDynamicObject("sourceentity").getString("number");

        List<DynamicObject> source = sourceData.get(sourceEntityName);

        if (CollectionUtils.isEmpty(source)) {
            LOGGER.warn("CHG_HPFS_WARN-performWorkRole: source is null");
            return Collections.emptyMap();
        }

        DynamicObject sourceEntityData = source.get(0);

        DynamicObjectCollection fieldEntry = getFieldEntry(mappingTable);
        DynamicObject workRole = null;
        String leaderType = null;
        List<Long> personIds = new ArrayList<>(16);

        for (DynamicObject field : fieldEntry) {
            String sourceField = field.getString("sourcefield");
            String targetField = field.getString("targetfield");

            switch (targetField) {
                case "person":
                    DynamicObjectCollection collection = sourceEntityData.getDynamicObjectCollection(sourceField);

                    if (CollectionUtils.isEmpty(collection)) {
                        break;
                    }

                    personIds.addAll(collection.stream().map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toList()));
                    break;
                case "role":
                    workRole = sourceEntityData.getDynamicObject(sourceField);
                    break;
                case "special":
                    leaderType = sourceEntityData.getString(sourceField);
                    break;
                default:
            }
        }

        leaderType = leaderType == null ? "0" : leaderType;

        Map<String, Object> map = new HashMap<>();

        map.put("person", personIds);
        map.put("role", workRole);
        map.put("special", leaderType);

        return map;
    }

    /**
     * Converts "special" to a leader flag: a String is used as is, Boolean true gives "1", false
     * gives "0", and null gives "0". Person ids are passed only when the flag is "1". Example:
     * TRUE with persons [a, b] passes [a, b], while "0" passes an empty list. Without a role
     * nothing is produced.
     */
    private void performWorkRole(Map<String, Object> workRoleMap, DynamicObject empPosRel, String chgMode, Long eventId, List<ParserResult> parserResults, PerChgBizInfo bizInfo) {
        DynamicObject workRole = (DynamicObject) workRoleMap.get("role");

        String leaderType;

        if (workRoleMap.get("special") == null) {
            leaderType = null;
        } else {
            leaderType = workRoleMap.get("special") instanceof String ? (String) workRoleMap.get("special") : ((Boolean) workRoleMap.get("special")) ? "1" : "0";
        }
        List<Long> personIds = (List<Long>) workRoleMap.get("person");

        leaderType = leaderType == null ? "0" : leaderType;

        if (workRole == null) {
            String warnInfo = "CHG_HPFS_WARN-performWorkRole: workRole is null , chgmode :%s, empposrelId:%s";
            LOGGER.warn(String.format(Locale.ROOT, warnInfo, chgMode, empPosRel.getLong("id")));
            return;
        }

        List<Long> personIdList = HRStringUtils.equals(leaderType, "1") && personIds != null ? personIds : Collections.emptyList();

        parserPersonRelRes(workRole, personIdList, empPosRel, chgMode, eventId, parserResults, bizInfo);
    }

    /**
     * ADD_NEW maps to operation type "1" and any other mode to "0". The relation service returns
     * rows grouped by entity name. Each row whose boid is not already among the parser results for
     * that entity is appended, given a new id and recorded in bizInfo's ids records. Because it
     * appends to the tactic's own list, these rows also get date normalisation and a change-log
     * entry.
     */
    private void parserPersonRelRes(DynamicObject workRole, List<Long> personIds, DynamicObject empPosRel, String chgMode, Long eventId, List<ParserResult> parserResults, PerChgBizInfo bizInfo) {
        String operationType = HRStringUtils.equals(chgMode, ChgModeEnum.ADD_NEW.getChgMode()) ? "1" : "0";

        ChangeModel changeModel = new ChangeModel(empPosRel, workRole, personIds, eventId, operationType);

        Map<String, DynamicObjectCollection> workRel = ChangePersonRelService.getInstance().doChangePersonRelation(changeModel);

        if (CollectionUtils.isEmpty(workRel)) {
            String warnInfo = "CHG_HPFS_WARN-performWorkRole: workRel is empty, chgmode :%s, empposrelId:%s";
            LOGGER.warn(String.format(Locale.ROOT, warnInfo, chgMode, empPosRel.getLong("id")));
            return;
        }

        workRel.forEach((entity, dyns) ->
                dyns.forEach(dyn ->{
                    if (!parseResultListContainBo(parserResults, entity, dyn)) {
                        //若parserResult中不存在待check的boid，写入parserResult
                        parserResults.add(ExecutorDataFormatService.formatTacticResult(dyn, entity));
                        formatChgRecord(chgMode, dyn, entity, bizInfo);
                    }
                }));
    }

    /**
     * Returns false for any missing argument, or when the row has no "boid" or a boid of 0, so new
     * relation rows are always added. Otherwise it returns true as soon as a result with the same
     * entity name and non-null "hisDy" has the same boid.
     */
    private boolean parseResultListContainBo(List<ParserResult> parserResults, String entityNumber, DynamicObject dynamicObject) {
        if (Objects.isNull(parserResults) || Objects.isNull(entityNumber) || HRStringUtils.equals("", entityNumber) || Objects.isNull(dynamicObject)) {
            LOGGER.warn("ExecutorService#parseResultListContainBo request param error, entitynumber is {}", entityNumber);
            return false;
        }
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        if (!properties.containsKey("boid") || (dynamicObject.getLong("boid") == 0L)) {
            LOGGER.info("ExecutorService#parseResultListContainBo dynamicObject not containkey boid or boid is zero, entitynumber is {}", entityNumber);
            return false;
        }
        return Objects.nonNull(parserResults.stream().filter(parserResult -> {
            if (HRStringUtils.equals((String) parserResult.getParserParam().get("entityName"), entityNumber) && Objects.nonNull(parserResult.getParserParam().get("hisDy"))) {
                DynamicObject parseResultDy = (DynamicObject) parserResult.getParserParam().get("hisDy");
                return (parseResultDy.getLong("boid") == dynamicObject.getLong("boid"));
            } else {
                LOGGER.info("ExecutorService#parseResultListContainBo parserResult not contain entityNumber or hisDy is empty, entityNumber is {}", entityNumber);
                return false;
            }}).findFirst().orElse(null));
    }

    /**
     * Gives the history row a fresh id from the ORM generator for its entity. ADD_NEW records it
     * as a new record. Other modes record the row's boid together with the new id and the mode,
     * all flagged as not flow-related.
     */
    private void formatChgRecord(String chgMode, DynamicObject hisDy, String entity, PerChgBizInfo bizInfo) {
        Long newId = ORM.create().genLongId(entity);

        hisDy.set("id", newId);

        if (HRStringUtils.equals(chgMode, ChgModeEnum.ADD_NEW.getChgMode())) {
            bizInfo.setIdsRecord(entity, ChgRecordEntryDto.formatNewRecord(newId, ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType()));
        } else {
            bizInfo.setIdsRecord(entity, ChgRecordEntryDto.formatRecord(hisDy.getLong("boid"), null, hisDy.getLong("boid"), newId, chgMode, ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType()));
        }
    }

    // 处理在原数据中找不到基础信息，但源数据中有值的人员信息记录
    private void updateIdsRecord(PerChgBizInfo bizInfo, Map<String, List<DynamicObject>> sourceData) {
        // For each person-model page that has no record yet whose before-id equals the old
        // person-model id, and that has source rows, an UNCHANGED record is added. If a
        // current-version row with that boid exists, the record carries its boid and "sourcevid".
        // Otherwise all ids are null. A page with no source rows gets no record.
        Map<String, List<ChgRecordEntryDto>> records = bizInfo.getIdsRecord();

        for (String entityName : PERSON_MODEL_PAGES) {
            if (null == records || records.get(entityName) == null ||
                    records.get(entityName).stream()
                            .filter(row -> row.getIdBefore() != null
                                &&row.getIdBefore() == bizInfo.getOldPersonModelId(entityName)).findFirst().orElse(null) == null) {
                List<DynamicObject> list = sourceData.get(entityName);

                if (!CollectionUtils.isEmpty(list)) {
                    long oldId = bizInfo.getOldPersonModelId(entityName);
                    DynamicObject dyn = list.stream().filter(row -> ParserUtil.filterCurrentFromOrigin(row) &&
                                    row.getLong("boid") == oldId)
                            .findAny()
                            .orElse(null);
                    if (dyn == null) {
                        bizInfo.setIdsRecord(entityName,
                                ChgRecordEntryDto.formatRecord(null, null, null, null, ChgModeEnum.UNCHANGED.getChgMode(),
                                        ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType()));
                    } else {
                        long boid = dyn.getLong("boid");
                        Long vidBefore = dyn.getLong("sourcevid");
                        bizInfo.setIdsRecord(entityName,
                                ChgRecordEntryDto.formatRecord(boid, vidBefore, boid, null, ChgModeEnum.UNCHANGED.getChgMode(),
                                        ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType()));
                    }
                }
            }
        }
    }


    /**
     * Resolves each config row by priority: a change type first, then a fixed value, then a source
     * entity, then an RPC parameter, and finally the configured value range or literal. Example:
     * rows A and B from source S1 and row C from S2 make S1 the appointed source mapping {A, B},
     * while C is read now from S2. A row whose source entity has no rows is skipped without
     * falling back.
     */
    private Map<String, Object> formatValue2FieldMap(List<DynamicObject> configList, Map<String, List<DynamicObject>> sourceData, String changeObject, StringBuilder appointedSourceBuilder, Map<String, String> appointedValue2FieldMap, PerChgBizInfo bizInfo) {
        Map<String, Object> value2FieldMap = new HashMap<>(16);

        Map<String, Object> valueMap = bizInfo.getValueMap();

        configList.forEach(config -> {
            String field = config.getString("chgfile");
            String chgType = config.getString("chgtype");
            String valueFixed = config.getString("valuefixed");
            String rpcParam = config.getString("rpcparam");

            if (HRStringUtils.isNotEmpty(chgType)) {
                // For hrpi_empposorgrel, "assignno" and "laborrelrecord" are read from the
                // hrpi_depemp source rows; every other field reads from the change object's own
                // rows.
                String entitySource = getMappingOrigin(changeObject, field);
                getValueByChgType(chgType, value2FieldMap, field, sourceData.get(entitySource), valueFixed);
                return;
            }

            if (HRStringUtils.isNotEmpty(valueFixed)) {
                value2FieldMap.put(field, valueFixed);
                value2FieldMap.put(field + "_id", valueFixed);
                return;
            }

            String entitySource = config.getString("entitysource");

            if (HRStringUtils.isNotEmpty(entitySource)) {
                List<DynamicObject> source = sourceData.get(entitySource);

                if (CollectionUtils.isEmpty(source)) {
                    return;
                }

                String fieldSource = config.getString("fieldsource");

                // The first source entity that has rows, in config-row order, becomes the
                // appointed source. Its fields are only recorded as target-to-source pairs for row
                // building, not read here.
                if (appointedSourceBuilder.length() == 0) {
                    appointedSourceBuilder.append(entitySource);
                    appointedValue2FieldMap.put(field, fieldSource);
                    return;
                }

                if (HRStringUtils.equals(appointedSourceBuilder.toString(), entitySource)) {
                    appointedValue2FieldMap.put(field, fieldSource);
                    return;
                }

                getValueByAppointSource(fieldSource, source, field, value2FieldMap);
                return;
            }

            // An RPC parameter is used only when bizInfo's value map holds a non-null value for
            // it. Otherwise the row falls through to the value range or literal.
            if (HRStringUtils.isNotEmpty(rpcParam)) {
                if (!CollectionUtils.isEmpty(valueMap)) {
                    if (valueMap.get(rpcParam) != null) {
                        value2FieldMap.put(field, valueMap.get(rpcParam));
                        return;
                    }
                }
            }

            getValueByFixed(config, field, value2FieldMap);
        });

        // Runs after all rows, so an employment status set by any row also sets "labrelstatusprd".
        specialPerform(changeObject, value2FieldMap);

        return value2FieldMap;
    }

    /**
     * Only these two fields are redirected, and only for hrpi_empposorgrel; every other case
     * returns the change object itself.
     */
    private String getMappingOrigin(String changeObject, String field) {
        Set<String> set = new HashSet<>(16);
        set.add("assignno");
        set.add("laborrelrecord");

        if (HRStringUtils.equals(changeObject, "hrpi_empposorgrel") && set.contains(field)) {
            return "hrpi_depemp";
        }

        return changeObject;
    }

    // 指定 源来源
    private void getValueByAppointSource(String fieldSource, List<DynamicObject> sourceData, String field, Map<String, Object> value2FieldMap) {
        // A single source row is used whether or not it is the current version. With several rows,
        // the first current-version row is used, and if none is current no value is written.
        if (CollectionUtils.isEmpty(sourceData)) {
            return;
        }

        DynamicObject sourceDyn = sourceData.size() == 1 ? sourceData.get(0) :
                sourceData.stream().filter(ParserUtil::filterCurrentFromOrigin).findFirst().orElse(null);

        if (sourceDyn == null) {
            return;
        }

        Object valueSource = sourceDyn.get(fieldSource);

        value2FieldMap.put(field, valueSource);
    }

    /**
     * Writes the fixed value under both the field and its "_id" companion, so both the object
     * field and its id property can be set.
     */
    private void getValueByValueFixed(String field, Map<String, Object> value2FieldMap, String valueFixed) {
        if (HRStringUtils.isNotEmpty(valueFixed)) {
            value2FieldMap.put(field, valueFixed);
            value2FieldMap.put(field + "_id", valueFixed);
        }
    }

    private void getValueByChgType(String chgType, Map<String, Object> value2FieldMap, String field, List<DynamicObject> sourceData, String valueFixed) {
        // "1" writes null, which clears the field on the rows. "2" copies the same-named field
        // from the source rows. "4" writes the fixed value. Any other type writes nothing.
        switch (chgType) {
            case "1":
                value2FieldMap.put(field, null);
                break;
            case "2":
                getValueByAppointSource(field, sourceData, field, value2FieldMap);
                break;
            case "4":
                getValueByValueFixed(field, value2FieldMap, valueFixed);
                break;
            default:
                break;

        }
    }

    // 通过数值来源赋值
    private void getValueByFixed(DynamicObject config, String field, Map<String, Object> value2FieldMap) {
        // A serialised value-range filter takes priority. Its first id is written to the field and
        // its "_id" companion. A non-empty range returns even when it yields no ids, so the
        // literal value is not used.
        String valRange = config.getString("valrange_tag");

        if (HRStringUtils.isNotEmpty(valRange)) {
            QFilter qFilter = QFilter.fromSerializedString(valRange);

            List<Long> ids = (List<Long>) qFilter.getValue();

            if (!CollectionUtils.isEmpty(ids)) {
                value2FieldMap.put(field, ids.get(0));
                value2FieldMap.put(field + "_id", ids.get(0));
            }
            return;
        }

        String val = config.getString("val");

        if (HRStringUtils.isNotEmpty(val)) {
            String[] values = val.split(",");

            // Happens when the value holds only commas: split drops trailing empty strings, so ","
            // gives an empty array.
            if (values.length == 0) {
                return;
            }

            // A value stored as ",A," yields its first value at index 1; a plain value with no
            // comma is used as it is.
            value2FieldMap.put(field, values.length > 1 ? values[1] : values[0]);
        }
    }

    // 变动对象为hrpi_empentrel时，按用工关系状态补充labrelstatusprd
    private void specialPerform(String chgObject, Map<String, Object> value2FieldMap) {
        if (HRStringUtils.equals(chgObject, "hrpi_empentrel")) {
            Object status = value2FieldMap.get("laborrelstatus");

            // Set only when the status resolves to a record, so an unknown status leaves
            // "labrelstatusprd" out of the map.
            Object statusProd = getLaborStatusProd(status);

            if (statusProd != null) {
                value2FieldMap.put("labrelstatusprd", statusProd);
            }
        }
    }

    /**
     * Loads the hbss_laborrelstatus record either by a String id or by the "id" of a DynamicObject
     * and returns its "labrelstatusprd". Any other value type, or a record that is not found,
     * gives null with a warning. Each call loads from storage.
     */
    private Object getLaborStatusProd(Object status) {
        DynamicObject laborrelstatus = null;

        if (status instanceof String) {
            String id = (String) status;
            laborrelstatus = new HRBaseServiceHelper("hbss_laborrelstatus").loadSingle(id);
        } else if (status instanceof DynamicObject) {
            laborrelstatus = new HRBaseServiceHelper("hbss_laborrelstatus").loadSingle(((DynamicObject) status).getLong("id"));
        }

        if (laborrelstatus == null) {
            LOGGER.warn("CHG_HPFS_WARN laborrelstatus is null");
            return null;
        }

        return laborrelstatus.get("labrelstatusprd");
    }

    /**
     * Processes the plan's table rows in order, skipping hrpi_personrolerel. The first row for a
     * target entity builds rows through a parser. Later rows for the same target add field values
     * from their own source onto those built rows. If the first build yields nothing, it is not
     * stored, so the next row for that target builds again.
     */
    private void parserEntity(Map<String, List<DynamicObject>> sourceData, DynamicObject chgRuleInfo, List<ParserResult> parserResults, PerChgBizInfo bizInfo, DynamicObject mappingPlan, String chgMode, long tacticId) {
        EntityParserFactory parserFactory = EntityParserFactory.getInstance();

        DynamicObjectCollection tableEntry = mappingPlan.getDynamicObjectCollection("entryentity");

        Map<String, List<ParserResult>> targetMap = new HashMap<>(tableEntry.size());

        for (DynamicObject tableMapping : tableEntry) {
            String targetEntityName = tableMapping.getDynamicObject("targetentity").getString("number");

            if (HRStringUtils.equals(targetEntityName, "hrpi_personrolerel")) {
                continue;
            }

            if (targetMap.get(targetEntityName) == null) {
                List<ParserResult> newDataList = generateNewData(tableMapping, sourceData, parserFactory, chgRuleInfo, mappingPlan, bizInfo, chgMode, tacticId);

                if (!CollectionUtils.isEmpty(newDataList)) {
                    targetMap.put(targetEntityName, newDataList);
                }

                continue;
            }

            String sourceEntity = tableMapping.getDynamicObject("sourceentity").getString("number");

            setValueOnGeneratedData(targetMap.get(targetEntityName), tableMapping, sourceData.get(sourceEntity), bizInfo);
        }

        // Results are appended in HashMap iteration order of target names, not table-row order.
        targetMap.forEach((key, value) -> parserResults.addAll(value));
        // Clears the parser factory's shared thread-local parameters so they do not carry over to
        // the next mapping plan or the next use of the thread.
        EntityParserFactory.SHAREPARAM.remove();
    }

    /**
     * Parses only current-version source rows. The data already stored under the target entity's
     * name is passed as the origin data. No source rows means no result.
     */
    private List<ParserResult> generateNewData(DynamicObject tableMapping, Map<String, List<DynamicObject>> sourceData,
                                               EntityParserFactory parserFactory, DynamicObject chgRuleInfo, DynamicObject mappingPlan,
                                               PerChgBizInfo bizInfo, String chgMode, long tacticId) {
        String entityName = tableMapping.getDynamicObject("targetentity").getString("number");

        String sourceEntity = tableMapping.getDynamicObject("sourceentity").getString("number");

        List<DynamicObject> sourceEntityData = sourceData.get(sourceEntity);

        List<DynamicObject> originEntityData = sourceData.get(entityName);

        if (CollectionUtils.isEmpty(sourceEntityData)) {
            return Collections.emptyList();
        }

        sourceEntityData = sourceEntityData.stream().filter(ParserUtil::filterCurrentFromOrigin).collect(Collectors.toList());

        Parser parser = parserFactory.createParser(entityName, chgRuleInfo, mappingPlan, sourceEntityData, originEntityData, bizInfo, tableMapping, chgMode, sourceData, tacticId);

        return parser.addNewAndEffectParser();
    }

    /**
     * Only the first source row is used, and its mapped fields are written onto every generated
     * row's history object. An empty source leaves the rows as they are.
     */
    private void setValueOnGeneratedData(List<ParserResult> parserResults, DynamicObject tableMapping, List<DynamicObject> sourceEntityData, PerChgBizInfo bizInfo) {
        if (CollectionUtils.isEmpty(sourceEntityData)) {
            return;
        }

        parserResults.forEach(row -> {
            DynamicObject data = (DynamicObject) row.getParserParam().get("hisDy");

            ParserUtil.generateHisByFieldMapping(getFieldEntry(tableMapping), sourceEntityData.get(0), data, bizInfo);
        });
    }

    /**
     * 获取分录下字段分录实体
     */
    protected DynamicObjectCollection getFieldEntry(DynamicObject tableMapping) {
        // Field-level mapping rows of a table mapping, used both to fill generated rows and to
        // read work-role values.
        return tableMapping.getDynamicObjectCollection("subentryentity");
    }

    /**
     * 执行db
     */
    private PerChgBizResult executeDB(List<ParserResult> parserResult, PerChgBizOperateType operateType,
                                      PerChgBizInfo bizInfo) {
        // Groups the rows into one collection per entity before validating. A validation message
        // does not stop the save; it is stored as the error message on a success result.
        Map<String, DynamicObjectCollection> dynMap = ExecutorDataFormatService.handleParserResult(parserResult);
        String validateErrorMsg = HRPIValidateFormattedDataService.getInstance().validateByHRPI(dynMap, bizInfo);

        HRPISaveService.getInstance().saveBatchData(dynMap, bizInfo);
        PerChgBizResult bizResult = PerChgBizResult.success(bizInfo);
        bizResult.setErrMsg(validateErrorMsg);

        // A file change record is written only for the add-new-and-effect operation.
        if (operateType == PerChgBizOperateType.CHGOPERATION_ADDNEWANDEFFECT) {
            ChgRecordService.addFileChangeRecord(bizInfo);
        }

        // Read after the change-record step, so it carries whatever change-record id bizInfo holds
        // at that point.
        bizResult.setRecordId(bizInfo.getChgrecordId());
        return bizResult;
    }

}
