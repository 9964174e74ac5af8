/*
 * Decides whether personnel change records can be withdrawn, marking each RollbackValidDto with a
 * verdict and a message. rollbackValid drives the flow: it keeps only requests whose bill has a
 * change record in the CHANGED state, then runs the salary-side check validSWC, then the
 * cross-change check validHR. It then hands the list to an external weak-validation call, and that
 * call's result becomes the return value. validSWC asks the salary service for each employee's
 * files; validHR, when a config switch is on, loads rollback rules per bill and action plus every
 * change record of the same employee (widened to ids sharing one mid) and tests each record
 * against the first matching rule. The order matters because validHR appends its message to the
 * one validSWC left, while validParams is a separate field-presence check that sets code 200 or
 * 500 itself.
 */
package kd.hr.hpfs.business.service.hpfsrollback;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.domain.repository.RepositoryUtils;
import kd.hr.hpfs.business.domain.repository.config.DevParamConfigRepository;
import kd.hr.hpfs.business.perchg.crossvalidate.enums.ValidateOrgEnum;
import kd.hr.hpfs.business.perchg.executor.enums.ChgRecordStatusEnum;
import kd.hr.hpfs.business.perchg.rollback.model.RollbackValidDto;
import kd.hr.hpfs.business.utils.ProxyUtils;

/**
 * 事务变动撤回逻辑校验帮助类。
 *
 */
public class HpfsRollbackValidHelper {

    private static final Log LOG = LogFactory.getLog(HpfsRollbackValidHelper.class);

    /**
     * Columns loaded for hpfs_rollbackvalid rules in getCrossValidations: the two transaction
     * references drive the grouping, and crossstatus and orgrelvalidtype are read in
     * crossValidateExecuteSingle.
     */
    private static final String selectFields = "id,uncommittedtrans,committedtrans,condition,orgrelvalidtype,crossstatus," +
            "crossresult,crossnoti";


    /**
     * 校验字段
     *
     * @param validDtoList ，撤回验证业务域
     */
    public static void validParams(List<RollbackValidDto> validDtoList) {
        // Each DTO is checked on its own and all failures are collected in sb, so one DTO can
        // report several missing fields at once, each message ending with its own semicolon.
        for(RollbackValidDto validDto : validDtoList){
            StringBuilder sb = new StringBuilder();
            // A numeric id of 0 counts the same as a missing one; the same rule holds for
            // chgaction, employeeId and depempId below, while billNo is only tested for emptiness.
            if (HRObjectUtils.isEmpty(validDto.getBillId()) || validDto.getBillId() == 0) {
                String msg = ResManager.loadKDString("“billID”不能为空；", "HpfsRollbackServiceHelper_2",
                        "hr-hpfs-business");
                sb.append(msg);
            }
            if (HRObjectUtils.isEmpty(validDto.getChgaction()) || validDto.getChgaction() == 0) {
                String msg = ResManager.loadKDString("“chgaction”不能为空；", "HpfsRollbackServiceHelper_3",
                        "hr-hpfs-business");
                sb.append(msg);
            }

            if (HRStringUtils.isEmpty(validDto.getBillNo())) {
                String msg = ResManager.loadKDString("“billNo”不能为空；", "HpfsRollbackServiceHelper_5",
                        "hr-hpfs-business");
                sb.append(msg);
            }
            if (HRObjectUtils.isEmpty(validDto.getEmployeeId()) || validDto.getEmployeeId() == 0) {
                String msg = ResManager.loadKDString("“employeeID”不能为空；", "HpfsRollbackServiceHelper_7",
                        "hr-hpfs-business");
                sb.append(msg);
            }
            if (HRObjectUtils.isEmpty(validDto.getDepempId()) || validDto.getDepempId() == 0) {
                String msg = ResManager.loadKDString("“depempID”不能为空；", "HpfsRollbackServiceHelper_10",
                        "hr-hpfs-business");
                sb.append(msg);
            }

            // An empty builder means every check passed; otherwise the joined text goes to both
            // isValidMsg and msg, together with isValid "0" and code "500".
            if(HRStringUtils.isEmpty(sb.toString())){
                validDto.setIsValid("1");
                validDto.setCode("200");
                validDto.setMsg("success");
            }else {
                validDto.setIsValid("0");
                validDto.setIsValidMsg(sb.toString());
                validDto.setCode("500");
                validDto.setMsg(sb.toString());
            }
        }
    }

    /**
     * Returns the DTOs rebuilt from the external weak-validation result, not the input objects; an
     * empty list comes back when the input is empty or no changed-state record matches.
     */
    public static List<RollbackValidDto> rollbackValid(List<RollbackValidDto> dtoList) {
        if (CollectionUtils.isEmpty(dtoList)) {
            return new ArrayList<>(1);
        }
        // 单据id
        Set<Long> billIdSet = new HashSet<>(dtoList.size());
        // 事务变动id
        Set<Long> chgactionSet = new HashSet<>(dtoList.size());
        // 单据编码
        Set<String> billNoSet = new HashSet<>(dtoList.size());
        // 组装查询条件
        dtoList.forEach(dto -> {
            // The sets drop duplicates, and the three IN conditions built from them below are
            // independent of each other; only records whose datastatus is CHANGED qualify.
            billIdSet.add(dto.getBillId());
            chgactionSet.add(dto.getChgaction());
            billNoSet.add(dto.getBillNo());
        });
        // 数据过滤条件
        QFilter filter = new QFilter("bill", "in", billIdSet).and("chgaction", "in", chgactionSet).
                and("billno", "in", billNoSet).and("datastatus", "=", ChgRecordStatusEnum.CHANGED.getCode());
        // 查询满足以上条件的变动记录
        DynamicObject[] records = RepositoryUtils.queryDynamicObjects("hpfs_chgrecord", "", filter);
        // Without a matching record nothing can be validated, so an empty list is returned before
        // the salary, cross and weak checks run.
        if (records == null || records.length == 0) {
            return new ArrayList<>(1);
        }
        // key billId
        Map<Long, DynamicObject> billRecMap = new HashMap<>(records.length);
        for (DynamicObject record : records) {
            // Keyed by bill id: if several records share one bill, the last one in query order
            // wins.
            billRecMap.put(record.getLong("bill"), record);
        }
        if (CollectionUtils.isEmpty(billRecMap)) {
            // 如果不存在查出的变动记录，返回为空
            return new ArrayList<>(1);
        }

        // 剔除没有对应变动记录的数据
        Iterator<RollbackValidDto> iter = dtoList.iterator();
        // Removes, through the caller's own list iterator, each DTO whose bill has no record, so
        // dtoList must support removal and the caller sees the shortened list.
        while (iter.hasNext()) {
            RollbackValidDto dto = iter.next();
            // 获取单据id对应的变动记录
            DynamicObject chgRecord = billRecMap.get(dto.getBillId());
            if (chgRecord != null) {
                // 获取人力中台变动类别
                long categoryId = chgRecord.getLong("chgcategory.id");
                // A category id of 0 means the record carries none, and the DTO keeps whatever
                // category it already had.
                if (categoryId != 0) {
                    // 类型置为人力中台变动类型
                    dto.setCategoryId(categoryId);
                }
            } else {
                iter.remove();
            }
        }

        // 薪福侧校验逻辑
        validSWC(dtoList);

        // 人员信息交叉的人事异动校验
        dtoList = validHR(dtoList);

        // 人力侧、薪福侧校验结束，调用外部弱校验接口
        List<Map<String, Object>> paramList = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(dtoList), List.class);
        // dtoList is turned into plain maps by a JSON round trip before the call, and each
        // returned map is turned back into a RollbackValidDto the same way, so the output is built
        // only from what the weak-validation call returns.
        List<Map<String, Object>> resList = ProxyUtils.rollBackWeakValid(customService -> customService.rollBackWeakValid(paramList));
        // 对弱校验结果转换
        List<RollbackValidDto> resRollbackList = new ArrayList<>(resList.size());
        for (Map<String, Object> dtoMap : resList) {
            resRollbackList.add(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(dtoMap), RollbackValidDto.class));
        }
        return resRollbackList;
    }

    /**
     * 薪福侧校验逻辑
     */
    public static void validSWC(List<RollbackValidDto> dtoList) {
        LOG.info("===validSWC:{}", dtoList);
        // The salary service receives the employee ids of all DTOs, duplicates included, and the
        // fixed status list A, B, C.
        Map<String, Object> paramsMap = new HashMap<>(2);
        List<Long> employees = dtoList.stream().map(RollbackValidDto::getEmployeeId).collect(Collectors.toList());
        paramsMap.put("status", Lists.newArrayList("A", "B", "C"));
        paramsMap.put("employees", employees);
        Map<String, Object> invokeResult = null;
        try {
            LOG.info("==validSWC.paramsMap:{}==", paramsMap);
            invokeResult = (Map<String, Object>) HRMServiceHelper.invokeBizService("swc", "hsbs",
                    "IHSBSService", "queryAllFileBoByEmp", new Object[] { paramsMap });
        } catch (Exception e) {
            // Any failure of the remote call is logged and leaves every DTO untouched, so salary
            // checking is skipped and the later checks still run.
            LOG.error("==HsbsExternalServiceImpl exception:", e);
            return;
        }
        LOG.info("===HsbsExternalServiceImpl.queryAllFileBoByEmp result:{}", invokeResult);
        // An empty result or an explicit success of false also skips the check; a missing success
        // flag is not treated as failure.
        if (CollectionUtils.isEmpty(invokeResult) || Boolean.FALSE.equals(invokeResult.get("success"))) {
            // 异常返回空，跳过当前节点
            return;
        }

        // 解析返回的薪酬档案数据
        Map<String, Object> data = (Map<String, Object>) invokeResult.get("data");
        // entityName maps each file type key to its display name; every map in file carries one
        // list per such key plus an employee_id.
        Map<String, String> entityNameMap = (Map<String, String>) data.get("entityName");
        List<Map<String, Object>> fileList = (List<Map<String, Object>>) data.get("file");
        Map<Long, List<Map<String, Object>>> empFileListMap = new HashMap<>(2);
        if (!CollectionUtils.isEmpty(fileList)) {
            for (Map<String, Object> map : fileList) {
                List<Map<String, Object>> fileInfoList = new ArrayList<>(2);
                // Each file entry found under a key is tagged with fileName (the display name) and
                // fileVal (the key) before being collected for that employee.
                for (Entry<String, String> entity : entityNameMap.entrySet()) {
                    List<Map<String, Object>> subFileInfoList = (List<Map<String, Object>>) map.get(entity.getKey());
                    if (!CollectionUtils.isEmpty(subFileInfoList)) {
                        for (Map<String, Object> fileInfo : subFileInfoList) {
                            fileInfo.put("fileName", entity.getValue());
                            fileInfo.put("fileVal", entity.getKey());
                        }
                        fileInfoList.addAll(subFileInfoList);
                    }
                }
                // If the same employee_id appears in two file maps, the later list replaces the
                // earlier one.
                empFileListMap.put((Long)map.get("employee_id"), fileInfoList);
            }
        }
        // A DTO whose employee has at least one file gets that list, isValid "0" and the salary
        // message; code and msg are not changed here, and DTOs without files keep their state.
        for (RollbackValidDto dto : dtoList) {
            if (!CollectionUtils.isEmpty(empFileListMap.get(dto.getEmployeeId()))) {
                dto.setSwcList(empFileListMap.get(dto.getEmployeeId()));
                dto.setIsValid("0");
                dto.setIsValidMsg(ResManager.loadKDString("已存在薪酬相关档案。", "HpfsRollbackServiceHelper_6", "hr-hpfs-business"));
            }
        }
    }

    /**
     * 人力数据交叉校验逻辑
     */
    public static List<RollbackValidDto> validHR(List<RollbackValidDto> dtoList) {
        // The cross check runs only when the hpfs_rollbackvalid_enable config exists and its
        // businessvalue is true; otherwise the input list is returned as is.
        DynamicObject devConfig = DevParamConfigRepository.queryConfigByBusinessKey("hpfs_rollbackvalid_enable");
        if (devConfig == null || !devConfig.getBoolean("businessvalue")) {return dtoList;}
        List<RollbackValidDto> res = new ArrayList<>(dtoList.size());
        // Maps bill id to chgaction, keeping the later action when a bill repeats.
        Map<Long, Long> billActionMap = formatEmployeeActionMap(dtoList);
        // 查询员工交叉校验信息
        Map<Long, Map<Long, Map<Long, List<DynamicObject>>>> validationsMap = getCrossValidations(billActionMap);
        // 员工范围内所有事务交叉必要信息集合
        Set<Long> employeeIds = dtoList.stream().map(RollbackValidDto::getEmployeeId).collect(Collectors.toSet());
        // Records are gathered across all ids related to each employee, so a change made under
        // another id with the same mid is also checked.
        Map<Long, List<DynamicObject>> employeeRecordMap = getRecordByEmpIds(employeeIds);
        // 进行交叉规则校验
        dtoList.forEach(validDto -> crossValidateBatchExecuteSingle(validDto, employeeRecordMap, validationsMap, res));
        // crossValidateBatchExecuteSingle appends every DTO to res exactly once in both of its
        // branches, so the returned list holds the same DTOs in the same order as the input.
        return res;
    }

    /**
     * 按照单个事务变动进行交叉规则校验
     *
     * @param validDto              validDto
     * @param employeeRecordMap     employee_id,records
     * @param validationsMap        bill_id,chgaction_id,committed_action_id,validation
     * @param res                   校验结果集合
     */
    public static void crossValidateBatchExecuteSingle(RollbackValidDto validDto,
                                                Map<Long, List<DynamicObject>> employeeRecordMap,
                                                Map<Long, Map<Long, Map<Long, List<DynamicObject>>>> validationsMap,
                                                List<RollbackValidDto> res) {
        Long billId = validDto.getBillId(); // entity_id
        Long chgActionId = validDto.getChgaction(); // '事务变动的驱动事务Id'
        // 取该单据相关的committedActions、validations
        List<DynamicObject> records = employeeRecordMap.get(validDto.getEmployeeId());
        // For calls from validHR every bill has an entry in validationsMap; the inner get returns
        // null when this DTO's chgaction is not the one kept for its bill or the bill's action is
        // 0, and that counts as having no rules.
        Map<Long, List<DynamicObject>> validations = validationsMap.get(billId).get(chgActionId);
        // The message left by validSWC is captured before the checks so the cross-check message
        // can be appended to it rather than replace it.
        String validMsg = validDto.getIsValidMsg();
        if (!CollectionUtils.isEmpty(records) && !CollectionUtils.isEmpty(validations)) {
            // Each record of the employee is tested against the rules keyed by that record's
            // committed action.
            records.forEach(record -> crossValidateExecuteSingle(record, validations, validDto));
        }
        // No records, no rules or no record crossing under a rule counts as a pass, but only code,
        // msg and an empty hrList are set; a salary-side isValid "0" and its message are kept.
        if (CollectionUtils.isEmpty(validDto.getHrList())) {
            // 直接返回code = 200
            validDto.setCode("200");
            validDto.setMsg("success");
            if (HRStringUtils.isEmpty(validMsg)){ validDto.setIsValidMsg("success");}
            validDto.setHrList(new ArrayList<>(1));
            res.add(validDto);
            return;
        }
        // 组装返回
        validDto.setIsValid("0");
        // When any crossing was found, isValid becomes "0" and, with the default texts, a salary
        // message gives "已存在薪酬相关档案。;已存在事务变动交叉配置。"; code and msg are left untouched in this branch.
        String msg = ResManager.loadKDString("已存在事务变动交叉配置。", "HpfsRollbackServiceHelper_9",
                "hr-hpfs-business");
        if (HRStringUtils.isEmpty(validMsg)){
            validMsg = msg;
        }else {
            validMsg = validMsg + ";" + msg;
        }
        validDto.setIsValidMsg(validMsg);
        res.add(validDto);
    }

    /**
     * 概念说明：
     * <p>
     * 将要做的事务变动：驱动事务变动、未提交事务变动
     * 已经做的事务变动：已提交事务变动
     * 规则：(person1,[contract1, staff1], [job1, contract2, staff2])
     * <p>
     * 举例说明：未提交事务变动->驱动事务变动->已提交->任职中状态->校验结果->异常原因
     */
    public static void crossValidateExecuteSingle(DynamicObject record,
                                                   Map<Long, List<DynamicObject>> validationMap,
                                                   RollbackValidDto validDto) {
        // The record's own change action is the committed action; only rules whose committedtrans
        // matches it apply, and with none the record is logged and skipped.
        Long committedActionId = record.getLong("chgaction.id");
        List<DynamicObject> valids = validationMap.get(committedActionId);
        if (CollectionUtils.isEmpty(valids)) {
            String warnInfo = String.format(Locale.ROOT,
                    "CHG_WARN crossValidateExecuteSingle valid_without_rules crossValidateParam :%s",
                    SerializationUtils.toJsonString(validDto));
            LOG.warn(warnInfo);
            return;
        }
        // 业务上保证业务单据、已提交事务变动和未提交事务变动唯一
        // 同样的前提假设记录的数据状态是唯一的，校验规则在业务上支持冲突校验（取第一个规则运行）
        DynamicObject validRule = valids.get(0);
        // crossstatus is split on commas without trimming, so a record only counts when its
        // datastatus equals one entry exactly; for example "S1,S2" matches a record in S2 but not
        // one in S3, and "S1, S2" would not match S2.
        List<String> statusList = Arrays.asList(validRule.getString("crossstatus").split(","));
        String dataStatus = record.getString("datastatus");
        if (!statusList.contains(dataStatus)) {
            String warnInfo = String.format(Locale.ROOT,
                    "CHG_WARN crossValidateExecuteSingle record_status %s not_existed_rule crossValidateParam :%s", dataStatus,
                    SerializationUtils.toJsonString(validDto));
            LOG.warn(warnInfo);
            return;
        }
        String orgValidType = validRule.getString("orgrelvalidtype");
        // For the appointed-organization type, the record must also contain an hrpi_depemp entry
        // whose idbefore equals the DTO's depempId; otherwise it is logged and does not count.
        if (HRStringUtils.equals(orgValidType, ValidateOrgEnum.VALIDATE_APPOINTED_ORG.getCode())) { // 交叉校验指定组织
            // 获取已提交事务的任职经历，判断是否与校验单一致
            DynamicObject depEmpIdEntry = record.getDynamicObjectCollection("entryentity").stream().
                    filter(row -> HRStringUtils.equals(row.getString("chgentity.number"), "hrpi_depemp") &&
                            row.getLong("idbefore") == validDto.getDepempId()).findAny().orElse(null);
            if (depEmpIdEntry == null) {
                String warnInfo = String.format(Locale.ROOT,
                        "CHG_WARN crossValidateExecuteSingle valid_on_org_without_equaled_depEmpId crossValidateParam : %s",
                        SerializationUtils.toJsonString(validDto));
                LOG.warn(warnInfo);
                return;
            }
        }
        // Only a record that passes every check above reaches RollbackValidDto.format, together
        // with the first rule and the DTO.
        RollbackValidDto.format(record, validRule, validDto);
    }


    /**
     * @param billActionMap billId to an actionId map
     * @return billId to (actionId to (committed actionId to validations))
     */
    public static Map<Long, Map<Long, Map<Long, List<DynamicObject>>>> getCrossValidations(Map<Long, Long> billActionMap) {
        // Rules are fetched once for all distinct driving actions in the batch, restricted to
        // enabled ones.
        List<Long> actionIdsAll = billActionMap.values().stream().distinct().collect(Collectors.toList());
        // 当前单据限制1条交叉校验规则 1-n，第n条将被忽略
        QFilter uncommitted = new QFilter("uncommittedtrans", "in", actionIdsAll).and(new QFilter("enable", "=", "1"));
        DynamicObject[] validations = RepositoryUtils.queryDynamicObjects("hpfs_rollbackvalid", selectFields, uncommitted);
        // Rules are grouped by uncommittedtrans id and then by committedtrans id; for example
        // rules r1 (5, 7) and r2 (5, 8) give {5: {7: [r1], 8: [r2]}}.
        Map<Long, Map<Long, List<DynamicObject>>> actionValidationMap = Arrays.stream(validations).collect(
                Collectors.groupingBy(row -> row.getLong("uncommittedtrans.id"))).entrySet().stream().
                collect(Collectors.toMap(Entry::getKey, row ->
                        row.getValue().stream().collect(Collectors.groupingBy(record -> record.getLong("committedtrans.id")))));
        // 单据和单据对应的驱动事务 billId to actionId
        List<Long> bills = new ArrayList<>(billActionMap.keySet());
        // Each bill maps to a one-entry map from its action to that action's rule groups, or to an
        // empty map for action 0; for example bill 10 with action 5 yields {10: {5: {7: [r1], 8:
        // [r2]}}}, and an action without rules yields {5: {}}.
        return bills.stream().collect(Collectors.toMap(row -> row, row -> {
            // 驱动事务变动可能为null，找不到不影响后续判断
            Long actionId = billActionMap.get(row);
            if (actionId == null || actionId == 0) {
                return Collections.emptyMap();
            }
            Map<Long, Map<Long, List<DynamicObject>>> billAction = new HashMap<>(actionValidationMap.size());
            billAction.put(actionId, actionValidationMap.get(actionId) == null ? Collections.emptyMap() : actionValidationMap.get(actionId));
            return billAction;
        }));
    }

    public static Map<Long, Long> formatEmployeeActionMap(List<RollbackValidDto> dtoList) {
        // Keys are bill ids and values chgaction ids; for a repeated bill the later DTO wins, so
        // (10, 5) then (10, 6) gives {10: 6}.
        return dtoList.stream().collect(Collectors.toMap(RollbackValidDto::getBillId, RollbackValidDto::getChgaction, (oldVal, newVal)->newVal));
    }

    public static Map<Long, List<Long>> getEmployeeIdsByMid(Set<Long> employeeIds) {
        HRBaseServiceHelper employeeHelper = new HRBaseServiceHelper("hrpi_employee");
        // Looks up each given employee's mid; if none is found, every id maps to a list holding
        // only itself.
        DynamicObject[] employees = employeeHelper.queryOriginalArray("id,mid", new QFilter[]{new QFilter("id", "in", employeeIds)});
        if (employees == null || employees.length == 0) {
            return employeeIds.stream().
                    collect(Collectors.toMap(row -> row, Collections::singletonList));
        }
        // Collectors.toMap throws IllegalStateException here if the query returns the same id
        // twice.
        Map<Long, Long> employeeMidMap = Arrays.stream(employees).collect(Collectors.toMap(row -> row.getLong("id"), row -> row.getLong("mid")));
        List<Long> mids = Arrays.stream(employees).map(row -> row.getLong("mid")).distinct().collect(Collectors.toList());
        // 查询全部的员工id mapMidEmployeeIds，可能已做的记录员工Id就是某一主员工的兼职关系
        DynamicObject[] employeeListByMid = employeeHelper.query("id,boid,mid",
                new QFilter[]{new QFilter("mid", "in", mids), new QFilter("iscurrentversion", "=", "1"),
                        new QFilter("datastatus", "=", "1")});
        // No current, active version under any mid falls back to each id mapping to itself alone.
        if (employeeListByMid == null || employeeListByMid.length == 0) {
            return employeeIds.stream().
                    collect(Collectors.toMap(row -> row, Collections::singletonList));
        }
        // Groups the current versions with datastatus 1 by mid and collects their boid values, so
        // each mid lists every employee id that shares it.
        Map<Long, List<Long>> midEmployeeIdsMap = Arrays.stream(employeeListByMid).collect(
                Collectors.groupingBy(row -> row.getLong("mid"))).entrySet().stream().
                collect(Collectors.toMap(Entry::getKey, row -> row.getValue().stream().map(value -> value.getLong("boid")).
                        collect(Collectors.toList())));
        // Each input id maps to the ids under its mid, or to itself alone when its mid is unknown
        // or has no current versions; for example 101 with mid 900, whose current versions have
        // boids 101 and 102, maps to [101, 102].
        return employeeIds.stream().collect(Collectors.toMap(row -> row, row -> {
            List<Long> employeeIdsByMid = midEmployeeIdsMap.get(employeeMidMap.get(row));
            return CollectionUtils.isEmpty(employeeIdsByMid) ? Collections.singletonList(row) : employeeIdsByMid;
        }));
    }

    /**
     * 根据员工id查询所有的记录
     * @param employeeSet employeeSet
     * @return to return Map<Long, List < DynamicObject>>
     */
    public static Map<Long, List<DynamicObject>> getRecordByEmpIds(Set<Long> employeeSet) {
        // First resolves each employee to change record ids through the employee entries of
        // hpfs_chgrecordentry.
        Map<Long, List<Long>> empRecordId = getEmpRecordId(employeeSet);
        List<Long> recordIds = empRecordId.values().stream().flatMap(Collection::stream).distinct().collect(Collectors.toList());
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("hpfs_chgrecord");
        // Full records are loaded, but only those in SUBMITTED, TO_EFFECT or CHANGED status; ids
        // of records in any other status find no match below and are dropped.
        DynamicObject[] records = recordHelper.loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "in", recordIds),
                        new QFilter("datastatus", "in",
                                Arrays.asList(ChgRecordStatusEnum.SUBMITTED.getCode(),
                                        ChgRecordStatusEnum.TO_EFFECT.getCode(),ChgRecordStatusEnum.CHANGED.getCode()))});
        if (records == null || records.length == 0) {
            return Collections.emptyMap();
        }
        Map<Long, DynamicObject> recordMap = Arrays.stream(records).collect(Collectors.toMap(row -> row.getLong("id"), row -> row));
        // Each employee keeps only the records that were loaded, so it can map to an empty list,
        // which crossValidateBatchExecuteSingle treats as having no records.
        return empRecordId.entrySet().stream().collect(Collectors.toMap(Entry::getKey, row ->
            row.getValue().stream().map(recordMap::get).filter(Objects::nonNull).collect(Collectors.toList())));
    }

    /**
     * 根据员工id查询关联的hpfs_chgrecordentry
     *
     * @param employeeSet employeeSet
     * @return to return Map<Long, List < Long>>
     */
    public static Map<Long, List<Long>> getEmpRecordId(Set<Long> employeeSet) {
        // Widens each employee to all ids sharing its mid before searching entries whose chgentity
        // is hrpi_employee and whose idbefore is any of those ids.
        Map<Long, List<Long>> employeeIdsByMidMap = getEmployeeIdsByMid(employeeSet);
        List<Long> employeesByMid = employeeIdsByMidMap.values().stream().flatMap(Collection::stream).distinct().collect(Collectors.toList());
        QFilter filter = new QFilter("chgentity", "=", "hrpi_employee").and(new QFilter("idbefore", "in", employeesByMid));
        HRBaseServiceHelper recordEntryHelper = new HRBaseServiceHelper("hpfs_chgrecordentry");
        DynamicObject[] recordEntry = recordEntryHelper.queryOriginalArray("chgrecord, idbefore", new QFilter[]{filter});
        if (recordEntry == null || recordEntry.length == 0) {
            return Collections.emptyMap();
        }
        // 员工id和记录关联
        Map<Long, List<Long>> recordEntryMap = Arrays.stream(recordEntry).collect(
                Collectors.groupingBy(row -> row.getLong("idbefore"))).entrySet().stream().
                collect(Collectors.toMap(Entry::getKey, row -> row.getValue().stream().map(entry -> entry.getLong("chgrecord")).
                        collect(Collectors.toList())));
        // For each input employee the record ids of all its related ids are merged; for example
        // 101 related to [101, 102] with entries 101 to [r1] and 102 to [r2, r3] gets [r1, r2,
        // r3], and duplicates are not removed here.
        Map<Long, List<Long>> employeeRecordMap = new HashMap<>(employeeSet.size());
        employeeSet.forEach(row -> {
            List<Long> employeeIdsByMid = employeeIdsByMidMap.get(row);
            // An employee with no key in the widened map is logged and left out of the result.
            if (employeeIdsByMid == null) {
                String warnInfo = String.format(Locale.ROOT,"CHG_WARN getRecordEntry employeeIdsByMid is null. employeeId : %s", row);
                LOG.warn(warnInfo);
                return;
            }
            List<Long> recordIds = new ArrayList<>(16);
            employeeIdsByMid.forEach(employeeId -> {
                if (recordEntryMap.get(employeeId) != null) {recordIds.addAll(recordEntryMap.get(employeeId));}
            });
            // Employees without any record id are omitted, so callers get null for them instead of
            // an empty list.
            if(!CollectionUtils.isEmpty(recordIds)){
                employeeRecordMap.put(row, recordIds);
            }
        });
        return employeeRecordMap;
    }

    /**
     * Wraps a code and a payload into a map under the keys "code" and "data".
     */
    public static Map<String, Object> buildRespon(String code, Object data) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("code", code);
        map.put("data", data);
        return map;
    }

}
