/*
 * Runs the follow-up steps after a personnel change succeeds: it records a person flow entry,
 * pushes charge-person (leader) changes, syncs changed people to the platform user centre, and
 * saves attachments carried in the parse results. One shared instance is handed out by
 * getInstance, and execute runs the four steps in that fixed order. Each step catches its own
 * exceptions, so a failure in one is logged and the later steps still run. Every step reads the
 * parse results by their entityName parameter and takes each matching result's hisDy object.
 * Person sync also reads the two per-thread employee models held in this class's ThreadLocal
 * fields.
 */
package kd.hr.hpfs.business.perchg.executor.chgtype;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.perchg.executor.util.PerChgUtils;
import kd.hr.hpfs.business.perchg.parser.ParserResult;
import kd.hr.hpfs.business.service.personflow.IPersonFlowService;
import kd.hr.hpfs.common.model.EmployeeModel;
import kd.hr.hpfs.common.model.PreEmployeeModel;
import kd.hr.hpfs.common.perchg.PerChgBizOperateType;
import kd.hr.hpfs.common.utils.ObjectUtils;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizResult;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;
import kd.sdk.hr.hpfs.common.constants.ChgConstants;
import kd.hr.hpfs.common.constants.PerModelConstants;
import kd.sdk.hr.hpfs.common.perchg.PerChgConstants;

import org.apache.commons.collections4.CollectionUtils;

public class ChgTypeIndividuation implements ChgConstants, PerChgConstants, PerModelConstants{

    /**
     * Per-thread model read by synPerson; when present, the hire file whose person_id equals its
     * old person id is synced with type disableupdate.
     */
    public static final ThreadLocal<PreEmployeeModel> THREAD_LOCAL_PREEMPLOYEEMODEL = new ThreadLocal<>();
    /**
     * Per-thread model read by synPerson; the file matching its new person id is synced with its
     * sync type, plus an extra entry for its old person id when that id is above zero.
     */
    public static final ThreadLocal<EmployeeModel> THREAD_LOCAL_EMPLOYEEMODEL = new ThreadLocal<>();
    /**
     * Shared instance returned by getInstance; it holds no per-call state of its own, since the
     * per-call models live in the ThreadLocal fields.
     */
    private static final ChgTypeIndividuation CHGTYPEINDIVIDUATION = new ChgTypeIndividuation();
    private static final Log LOGGER = LogFactory.getLog(ChgTypeIndividuation.class);
    /**
     * Change mode of an added row: the record's idAfter locates the row, the start date is used
     * and the operation type sent is 0.
     */
    private static final String CHGMODE_ADD = "0";
    /**
     * For records in this mode the record's vidAfter locates the row, the end date is used and the
     * operation type sent is 1.
     */
    private static final String CHGMODE_FAILURE = "2";
    /**
     * Only records in these two modes take part in charge-person sync; records in any other mode
     * are dropped.
     */
    private static final List<String> CHGMODE_LIST = Arrays.asList(CHGMODE_ADD, CHGMODE_FAILURE);
    /**
     * Sent as changesource in every charge-person parameter map built by this class.
     */
    private static final Long CHANGESOURCE_EMPPOSORGRELCHG = 1030L;

    /**
     * Maps a change action id, as a decimal string, to the synctype given to every hire file that
     * no thread-local model has claimed; actions not in the map get no such default sync.
     */
    private static final Map<String, String> PROCESSOR = new HashMap<>();

    static {
        // 通用入职类型
        PROCESSOR.put("1010", "join");
        PROCESSOR.put("1030", "join");
        PROCESSOR.put("1290", "join");
        // 通用办理离职类型
        PROCESSOR.put("1020", "quit");
        PROCESSOR.put("1180", "quit");

        PROCESSOR.put("1050", "transfer");
        PROCESSOR.put("1060", "transfer");

        PROCESSOR.put("1070", "parttime");
        PROCESSOR.put("1100", "parttimeend");
    }

    public static ChgTypeIndividuation getInstance(){
        return CHGTYPEINDIVIDUATION;
    }

    /**
     * Returns at once when bizResult is null or unsuccessful, so none of the four steps run for a
     * failed change.
     */
    public void execute(PerChgBizResult bizResult, PerChgBizInfo bizInfo, PerChgBizOperateType operateType, DynamicObject chgActionInfo, List<ParserResult> parserResults){
        // 后置步骤1 调接口生成人员流程
        if (Objects.isNull(bizResult) || !bizResult.getSuccess()){
            return;
        }
        // A failure here only writes an error text into bizResult and does not stop the leader,
        // person or attachment steps.
        generatePersonFlow(bizInfo, bizResult);
        // 后置步骤2 同步负责人信息
        synLeader(bizInfo, parserResults);
        // 后置步骤3 与bos用户中心同步人员
        try {
            // Wrapped here because synPerson has no catch of its own; any exception it throws is
            // logged and attachment saving still runs.
            synPerson(bizInfo, chgActionInfo, parserResults);
        } catch (Exception e) {
            LOGGER.error("CHG_HPFS_ERROR syncPerson error:", e);
        }
        // 后置步骤4 保存附件信息
        saveAttachment(parserResults);
    }

    private void generatePersonFlow(PerChgBizInfo bizInfo, PerChgBizResult bizResult){
        try{
            // 设置generatePersonFlow接口入参, 人员流程日期为BSED、关联业务ID为动作Id、关联业务类型为变动动作大类、关联业务子ID为变动记录ID
            Map<String, Object> params = new HashMap<>(8);
            params.put("flowTime", bizInfo.getBsed());
            params.put("chgAction", bizInfo.getActionId());
            // The category comes from the chgaction object inside the change rule, not from
            // bizInfo itself.
            params.put("chgCategory", bizInfo.getChgRule().getDynamicObject("chgaction").get("chgcategory"));
            params.put("chgRecord", bizResult.getRecordId());
            // 调用接口IPersonFlowService接口封装方法generatePersonFlow
            IPersonFlowService.getInstance().generatePersonFlow(params);
        }catch (Exception e){
            String errorInfo = String.format("CHG_HPFS_ERROR generatePersonFlow chgActionId : %s, chgRecordId: %s", bizInfo.getActionId(), bizResult.getRecordId());
            // Only the error message is set on the result; its success flag is left as it was.
            bizResult.setErrMsg(errorInfo);
            LOGGER.error(errorInfo, e);
        }
    }

    public void synLeader(PerChgBizInfo bizInfo, List<ParserResult> parserResults) {
        try {
            Long chgEventId = bizInfo.getChgEventId();
            LOGGER.info("synLeader chgEventId is {}", chgEventId);
            List<Map<String, Object>> chargePersonParamList;
            // Event 1070 builds parameters from the old person's existing charge records; every
            // other event builds them from the changed position records.
            if (chgEventId == 1070L) {
                // 按原人员查询其负责人信息，以任职结束日期失效
                chargePersonParamList = this.buildChargePersonInfoWhenQuit(bizInfo, parserResults);
            } else {
                chargePersonParamList = this.buildChargePersonInfo(bizInfo, parserResults);
            }

            // The charge service is called only when at least one parameter map was built.
            if (CollectionUtils.isNotEmpty(chargePersonParamList)) {
                LOGGER.info("synLeader request , the chargePersonparamList size is {}", chargePersonParamList.size());
                HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIChargeService", "setChargePerson", new Object[]{chargePersonParamList});
            }
        } catch (Exception ex) {
            // Errors are logged and swallowed, so leader sync never makes the change fail.
            LOGGER.error("synLeader error, the error message is :", ex);
        }

    }

    private List<Map<String, Object>> buildChargePersonInfo(PerChgBizInfo bizInfo, List<ParserResult> parserResults) {
        List<Map<String, Object>> chargePersonParamList = new ArrayList<>();
        Map<String, List<ChgRecordEntryDto>> idsRecord = bizInfo.getIdsRecord();
        List<ChgRecordEntryDto> empposorgrelRecord = idsRecord.get("hrpi_empposorgrel");
        // Collecting into a Set drops records that are equal and loses their order, so the
        // parameter maps come out in no fixed order.
        Set<ChgRecordEntryDto> chgRecordList = CollectionUtils.emptyIfNull(empposorgrelRecord).stream().filter(record -> CHGMODE_LIST.contains(record.getChgMode())).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(chgRecordList)) {
            LOGGER.info("synLeader ==> synLeader end, the chgRecordList is empty");
            return chargePersonParamList;
        }
        List<DynamicObject> empposorgrelList = this.getDynamicObjectListFromParseResult("hrpi_empposorgrel", parserResults);
        List<DynamicObject> personrolerelList = this.getDynamicObjectListFromParseResult("hrpi_personrolerel", parserResults);
        for (ChgRecordEntryDto chgRecordEntryDto : chgRecordList) {
            String chgMode = chgRecordEntryDto.getChgMode();
            // Example: a record in mode 0 with idAfter 501 looks for the parsed row whose id is
            // 501; a record in mode 2 uses its vidAfter instead.
            Long empposorgrelId = HRStringUtils.equals(chgMode, CHGMODE_ADD) ? chgRecordEntryDto.getIdAfter() : chgRecordEntryDto.getVidAfter();
            // Records with no usable id, or a change with no parsed position rows, are skipped
            // rather than treated as errors.
            if (null == empposorgrelId || empposorgrelId <= 0L || CollectionUtils.isEmpty(empposorgrelList)) {
                continue;
            }
            Optional<DynamicObject> emppoOptional = empposorgrelList.stream().filter((empposorgrel) -> {
                return empposorgrel.getLong("id") == empposorgrelId;
            }).findFirst();
            if (!emppoOptional.isPresent()) {
                LOGGER.info("synLeader ==> emppoOptional is empty, the empposorgrelId is{}", empposorgrelId);
                continue;
            }
            DynamicObject targetEmpposorgrel = emppoOptional.get();
            // Only added rows need a main person-in-charge role; a mode 2 record is passed on as
            // soon as its row is found.
            if (HRStringUtils.equals(chgMode, CHGMODE_ADD)) {
                long depempId = targetEmpposorgrel.getLong("depemp_id");
                if (depempId == 0L) {
                    LOGGER.warn("synLeader ==> depempis is empty, the empposorgrelId is{}", empposorgrelId);
                    continue;
                }
                // Uses the first parsed person-role row with the same depemp_id; a role on any
                // later matching row is not checked.
                Optional<DynamicObject> roleOptional = CollectionUtils.emptyIfNull(personrolerelList).stream().filter(personrolerel -> personrolerel.getLong("depemp_id") == depempId).findFirst();
                if (!roleOptional.isPresent()) {
                    LOGGER.warn("synLeader ==> roleOptional is empty, the empposorgrelId is{}", empposorgrelId);
                    continue;
                }
                DynamicObject role = roleOptional.get().getDynamicObject("role");
                // 仅主负责人角色需要同步
                if (Objects.isNull(role) || !role.getBoolean("mainpeoincharge")) {
                    continue;
                }
            }

            // Example: mode 0, row id 501 with depemp_id 88, and a role row for 88 whose role has
            // mainpeoincharge true give operatetype 0 with the row's start date.
            Map<String, Object> chargePersonParam = this.buildChargePersonParam(chgMode, targetEmpposorgrel);
            chargePersonParamList.add(chargePersonParam);
        }
        return chargePersonParamList;
    }

    /**
     * Builds update parameters that end each of the old person's charge records on the end date of
     * the parsed position row.
     */
    private List<Map<String, Object>> buildChargePersonInfoWhenQuit(PerChgBizInfo bizInfo, List<ParserResult> parserResults) {
        LOGGER.info("ChgTypeIndividuation#buildChargePersonInfoWhenQuit begin");
        Long oldPersonId = bizInfo.getOldPersonId();
        Date bsed = bizInfo.getBsed();
        List<DynamicObject> empposorgrelList = this.getDynamicObjectListFromParseResult("hrpi_empposorgrel", parserResults);
        if (null != empposorgrelList && empposorgrelList.size() != 0) {
            // Queries charges for the old person at the change's BSED; the reply is a map keyed by
            // person id holding that person's charge records.
            Map<Long, List<Map<String, Object>>> chargePersonInfo = (Map)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIChargeService", "queryChargeByPersonId", new Object[]{Collections.singletonList(oldPersonId), bsed});
            if (null != chargePersonInfo && null != chargePersonInfo.get(oldPersonId)) {
                // Only the first parsed position row is read, so every charge record is ended on
                // the same date.
                Date endDate = empposorgrelList.get(0).getDate("enddate");
                List<Map<String, Object>> chargePersons = chargePersonInfo.get(oldPersonId);
                return chargePersons.stream().map(chargePerson -> this.buildUpdateChargePersonParamByChargePersonInfo(chargePerson, endDate)).collect(Collectors.toList());
            } else {
                LOGGER.info("ChgTypeIndividuation#buildChargePersonInfoWhenQuit chargePersonInfo is empty");
                return Collections.emptyList();
            }
        } else {
            LOGGER.info("ChgTypeIndividuation#buildChargePersonInfoWhenQuit empposorgrelList is empty");
            return Collections.emptyList();
        }
    }

    private List<DynamicObject> getDynamicObjectListFromParseResult(String entityNumber, List<ParserResult> parserResults) {
        // Returns an empty list when entityNumber is null or there are no parse results; otherwise
        // the hisDy of each matching result, in parse order.
        return Objects.isNull(entityNumber) || CollectionUtils.isEmpty(parserResults) ? Collections.emptyList() : parserResults.stream().filter(parserResult -> HRStringUtils.equals((String)parserResult.getParserParam().get("entityName"), entityNumber))
                .map(parserResult -> (DynamicObject)parserResult.getParserParam().get("hisDy")).collect(Collectors.toList());
    }

    private Map<String, Object> buildUpdateChargePersonParamByChargePersonInfo(Map<String, Object> chargePersonInfo, Date endDate) {
        // Always operation type 1; the charge record's chargeperson goes in as depemp and no
        // person key is set.
        String operatetype = "1";
        Map<String, Object> chargePersonParam = new HashMap<>();
        chargePersonParam.put("operatetype", operatetype);
        chargePersonParam.put("depemp", chargePersonInfo.get("chargeperson"));
        chargePersonParam.put("adminorg", chargePersonInfo.get("adminorg"));
        chargePersonParam.put("effdt", endDate);
        chargePersonParam.put("changesource", CHANGESOURCE_EMPPOSORGRELCHG);
        return chargePersonParam;
    }

    private Map<String, Object> buildChargePersonParam(String chgMode, DynamicObject empposorgrelDy) {
        //新增时影响日期为生效日期，更新 / 删除为失效日期，传入的操作类型 0--新增，1---删除/更新
        String operatetype = HRStringUtils.equals(CHGMODE_ADD, chgMode) ? "0" : "1";
        // Example: mode 2 gives operatetype 1 with the row's enddate, while mode 0 gives
        // operatetype 0 with its startdate.
        Date effdt = HRStringUtils.equals(CHGMODE_ADD, chgMode) ? empposorgrelDy.getDate("startdate") : empposorgrelDy.getDate("enddate");
        Map<String, Object> chargePersonParam = new HashMap<>();
        chargePersonParam.put("operatetype", operatetype);
        chargePersonParam.put("person", empposorgrelDy.getLong("person_id"));
        chargePersonParam.put("depemp", empposorgrelDy.getLong("depemp_id"));
        chargePersonParam.put("adminorg", empposorgrelDy.getLong("adminorg_id"));
        chargePersonParam.put("effdt", effdt);
        chargePersonParam.put("changesource", CHANGESOURCE_EMPPOSORGRELCHG);
        return chargePersonParam;
    }

    private void synPerson(PerChgBizInfo bizInfo, DynamicObject chgActionInfo, List<ParserResult> parserResults){
        Long chgActionId = chgActionInfo.getLong("id");
        // The action id is turned into a string because the map keys are strings, such as 1010.
        String chgTypeProcessor = PROCESSOR.get(chgActionId+"");
        // One hire file per person; returns early when the change parsed none.
        List<DynamicObject> ermanfileDys = groupByErmanfileByPersonId(parserResults);
        if (Objects.isNull(ermanfileDys) || ermanfileDys.size() == 0) {
            LOGGER.info("ermanfileDy is empty, synPerson end");
            return;
        }
        List<Map<String, Object>> userList = new ArrayList<>();
        PreEmployeeModel preEmployeeModel = THREAD_LOCAL_PREEMPLOYEEMODEL.get();
        // A built model stands in only when the thread holds none and skipCreateNewPerson is true;
        // otherwise the thread-local value is used, which may be null.
        EmployeeModel employeeModel = Objects.isNull(THREAD_LOCAL_EMPLOYEEMODEL.get()) && PerChgUtils.skipCreateNewPerson(bizInfo)
                ? buildNotCreateHRpersonSync2BosUser(bizInfo) : THREAD_LOCAL_EMPLOYEEMODEL.get();

        if (!Objects.isNull(preEmployeeModel)) {
            Optional<DynamicObject> preErmanfileOp = ermanfileDys.stream().filter(ermanfileDy -> (ermanfileDy.getLong("person_id") == preEmployeeModel.getOldPersonId())).findFirst();
            if (preErmanfileOp.isPresent()){
                DynamicObject preErmanfile = preErmanfileOp.get();
                // Removed so the default type below cannot sync the same file a second time.
                ermanfileDys.remove(preErmanfile);
                userList.add(buildSynPersonParam(preErmanfile, "disableupdate"));
            }
        }

        if (!Objects.isNull(employeeModel)) {
            Optional<DynamicObject> ermanfileOp = ermanfileDys.stream().filter(ermanfileDy -> (ermanfileDy.getLong("person_id") == employeeModel.getNewPersonId())).findFirst();
            if (ermanfileOp.isPresent()) {
                DynamicObject ermanfile = ermanfileOp.get();
                ermanfileDys.remove(ermanfile);
                // The old-person entry reuses the new file's number and name but overrides
                // personid with the old id and uses the old sync type.
                if (Objects.nonNull(employeeModel.getOldPersonId()) && employeeModel.getOldPersonId() > 0) {
                    Map<String, Object> synOldPersonParam = buildSynPersonParam(ermanfile, employeeModel.getOldSyncType());
                    synOldPersonParam.put("personid", employeeModel.getOldPersonId());
                    userList.add(synOldPersonParam);
                }
                Map<String, Object> synNewPersonParam = buildSynPersonParam(ermanfile, employeeModel.getSyncType());
                // The new-person entry also carries oldpersonid, which may be null when the model
                // has no old person.
                synNewPersonParam.put("oldpersonid", employeeModel.getOldPersonId());
                userList.add(synNewPersonParam);
            }
        }
        // Nothing is sent when the action has no default type and no model claimed a file.
        if (ObjectUtils.isEmpty(chgTypeProcessor) && userList.size() == 0) {
            return;
        } else if (HRStringUtils.isNotEmpty(chgTypeProcessor)) {
            ermanfileDys.forEach(ermanfileDy -> userList.add(buildSynPersonParam(ermanfileDy, chgTypeProcessor)));
        }
        if (userList.size() > 0) {
            // All entries go in one batch call; a reply whose success is false is only logged with
            // its message.
            Map<String, Object> res = (Map)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "syncPersonToSysUer", new Object[]{userList});
            if ((Boolean)res.get("success")){
                LOGGER.info("CHG_HPFS syncPersonToSysUer success");
            } else if (res.get("message") != null){
                LOGGER.error("CHG_HPFS syncPersonToSysUer fail, the error message is{}", res.get("message").toString());
            }
        } else {
            LOGGER.error("CHG_HPFS syncPersonToSysUer error, userList is empty");
        }
    }

    private List<DynamicObject> groupByErmanfileByPersonId(List<ParserResult> parserResults){
        // Groups the parsed hire files by person_id and keeps the first of each group in parse
        // order; grouping leaves the order of persons unspecified.
        return parserResults.stream()
                .filter(row -> HRStringUtils.equals((String) row.getParserParam().get("entityName"), "hspm_ermanfile"))
                .map(row -> (DynamicObject) row.getParserParam().get("hisDy"))
                .collect(Collectors.groupingBy(dy -> dy.getLong("person_id"))).values()
                .stream().flatMap(dys -> dys.stream().limit(1))
                .collect(Collectors.toList());
    }

    private EmployeeModel buildNotCreateHRpersonSync2BosUser(PerChgBizInfo bizInfo) {
        EmployeeModel employeeModel = new EmployeeModel();
        // Example for old person 5: with old users kept, one entry (5, userupdate); otherwise two
        // entries, (5, userdisable) then (5, useraddnew).
        if (PerChgUtils.useOldBosUser()) {
            employeeModel.setNewPersonId(bizInfo.getOldPersonId());
            employeeModel.setSyncType("userupdate");
        } else {
            employeeModel.setOldPersonId(bizInfo.getOldPersonId());
            employeeModel.setOldSyncType("userdisable");
            employeeModel.setNewPersonId(bizInfo.getOldPersonId());
            employeeModel.setSyncType("useraddnew");
        }
        return employeeModel;
    }

    private Map<String, Object> buildSynPersonParam(DynamicObject ermanfileDy, String synType) {
        // Holds only personid, number, name and synctype taken from the hire file; callers add or
        // override keys afterwards.
        Map<String, Object> synPersonParam = new HashMap<>(16);
        String number = ermanfileDy.getString("number");
        String name = ermanfileDy.getString("name");
        Long personid = ermanfileDy.getLong("person_id");
        synPersonParam.put("personid", personid);
        synPersonParam.put("number", number);
        synPersonParam.put("name", name);
        synPersonParam.put("synctype", synType);
        return synPersonParam;
    }

    /**
     * 保存解析结果中的附件数据。
     */
    private void saveAttachment(List<ParserResult> parserResults){
        try {
            // Every parsed bos_attachment row is saved in one call, even when there are none; any
            // error is logged and not rethrown.
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("bos_attachment");
            DynamicObject[] datas = parserResults.stream()
                    .filter(row -> row.getParserParam().get("entityName").equals("bos_attachment"))
                    .map(row -> (DynamicObject) row.getParserParam().get("hisDy"))
                    .toArray(DynamicObject[]::new);
            hrBaseServiceHelper.save(datas);
        } catch (Exception e) {
            LOGGER.error("CHG_HPFS_ERROR save attachment fail", e);
        }
    }
}
