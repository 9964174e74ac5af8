/*
 * Consumes queued JSON messages that create or update personnel change records and answers each
 * one on an optional callback queue. One flow, through executeMsg and execute, parses a bill
 * operation, loads any live record for the same bill and source, validates the operation code
 * against that record's status, then saves the record and writes a success or error log. The other
 * flow, through executeExternalRecord, saves an already-effective record built from per-entity
 * data rows, and for action 103000 also moves matching person-flow rows to a new administrative
 * organisation. Both entry points clear the thread-local log id when they finish.
 */
package kd.hr.hpfs.business.perchg.executor.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.domain.repository.RepositoryUtils;
import kd.hr.hpfs.business.domain.repository.personflow.PersonFlowRepository;
import kd.hr.hpfs.business.perchg.common.ChgLogHelper;
import kd.hr.hpfs.business.perchg.common.MQHelper;
import kd.hr.hpfs.business.perchg.executor.enums.ChgLogStatusEnum;
import kd.hr.hpfs.business.perchg.executor.enums.ChgRecordStatusEnum;
import kd.hr.hpfs.business.perchg.executor.model.ChgAPIDataReturnDto;
import kd.hr.hpfs.business.perchg.executor.model.ChgExternalDataEntryDto;
import kd.hr.hpfs.business.perchg.executor.model.ChgExternalDataReturnDto;
import kd.hr.hpfs.business.perchg.executor.model.ChgExternalRecordDto;
import kd.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;
import kd.hr.hpfs.business.perchg.executor.model.ChgRecordExecutorDto;
import kd.hr.hpfs.business.perchg.parser.util.ParserUtil;
import kd.hr.hpfs.common.constants.PerModelConstants;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.common.constants.ChgConstants;
import kd.sdk.hr.hpfs.common.perchg.PerChgConstants;

/**
 * 消息队列消费
 */
public class ChgRecordExecutorService implements PerChgConstants, ChgConstants {

    /**
     * 日志记录
     */
    private static final Log LOGGER = LogFactory.getLog(ChgRecordExecutorService.class);

    /**
     * 人员异动服务帮助类
     */
    private static final HRBaseServiceHelper RECORD_HELPER = new HRBaseServiceHelper("hpfs_chgrecord");

    /**
     * 员工提交单据服务
     */
    private static final ChgRecordExecutorService CHG_RECORD_EXECUTOR_SERVICE = new ChgRecordExecutorService();

    /**
     * 类的静态方法
     *
     * @return
     */
    public static ChgRecordExecutorService getInstance() {
        // Returns one eagerly built instance; it keeps no per-call state in fields, so concurrent
        // consumers can share it.
        return CHG_RECORD_EXECUTOR_SERVICE;
    }

    /**
     * 根据消息队列执行
     *
     * @param msg 单据Msg
     */
    public void executeMsg(String msg) {
        try {
            // Any exception not handled inside execute, such as a non-numeric bill id or a null
            // operation code, lands in the catch below and is only logged, so no reply is
            // published for that message.
            execute(msg);
        } catch (Exception e) {
            LOGGER.error("CHG_HPFS_ERROR ChgRecordExecutorService.executeMsg:", e);
            // 无法解析参数时不能更新日志，只能根据请求id是否存在，来判断是否插入或直接返回
            ChgLogHelper.writeErrorLogBeforeChg(null, e);
        } finally {
            // Runs on success and on failure, so a later message handled on the same thread cannot
            // pick up this message's log id.
            ChgLogHelper.LOG_ID_THREAD_LOCAL.remove();
        }
    }

    /**
     * 根据消息队列执行
     *
     * @param msg 单据Msg
     */
    public void executeExternalRecord(String msg) {
        try {
            // Same handling as executeMsg; errors thrown from writeExternalRecord's own failure
            // branch, such as a failing log update, end up here.
            writeExternalRecord(msg);
        } catch (Exception e) {
            LOGGER.error("CHG_HPFS_ERROR ChgRecordExecutorService.executeExternalRecord executeMsg:", e);
            // 无法解析参数时不能更新日志，只能根据请求id是否存在，来判断是否插入或直接返回
            ChgLogHelper.writeErrorLogBeforeChg(null, e);
        } finally {
            ChgLogHelper.LOG_ID_THREAD_LOCAL.remove();
        }
    }

    /**
     * 写入外部系统档案的变动数据: 理论生效日期生效状态变为已生效
     *
     * @param msg
     */
    private void writeExternalRecord(String msg) {
        ChgExternalRecordDto chgExternalRecord;
        try {
            // A parse failure cannot be tied to any request, so it is logged with no request data
            // and the method returns without publishing a reply.
            chgExternalRecord = SerializationUtils.fromJsonString(msg, ChgExternalRecordDto.class);
        } catch (Exception e) {
            LOGGER.error("CHG_HPFS_RECORD_EXECUTOR_ERROR:executeExternalRecord parameter parse error", e);
            // 无法解析参数时不能更新日志，只能根据请求id是否存在，来判断是否插入或直接返回
            ChgLogHelper.writeErrorLogBeforeChg(null, e);
            return;
        }

        String msgReturned;
        try {
            // The record is saved first, so the person-flow update below runs only once the record
            // is stored; if it throws, the catch still reports failure for the whole message.
            Long recordId = this.saveExternalRecord(chgExternalRecord);
            // Only this one action id triggers the person-flow adjustment; every other action just
            // saves the record.
            if (chgExternalRecord.getActionId() == 103000L) {
                LOGGER.info("into handlerPersonFlow");
                handlerPersonFlow(chgExternalRecord);
            }

            ChgAPIDataReturnDto<ChgExternalDataReturnDto> dataReturnDtoChgAPIDataReturn =
                    new ChgAPIDataReturnDto<ChgExternalDataReturnDto>()
                            .format(Boolean.TRUE, null, ChgExternalDataReturnDto
                                    .format(chgExternalRecord, recordId));
            // On success the reply carries the new record id; the failure branch below uses 0 in
            // its place, both in the reply and in the log.
            msgReturned = SerializationUtils.toJsonString(dataReturnDtoChgAPIDataReturn);

            ChgLogHelper.updateLog(chgExternalRecord, null, recordId, msgReturned, ChgLogStatusEnum.MAIN_SUCCESS
                    .getFlag());
        } catch (Exception e) {
            String errorMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
            LOGGER.error("CHG_HPFS_ERROR ChgRecordExecutorService.writeExternalRecord executeMsg:", e);
            ChgAPIDataReturnDto<ChgExternalDataReturnDto> dataReturnDtoChgAPIDataReturn =
                    new ChgAPIDataReturnDto<ChgExternalDataReturnDto>()
                            .format(Boolean.FALSE, errorMsg, ChgExternalDataReturnDto
                                    .format(chgExternalRecord, 0L));
            msgReturned = SerializationUtils.toJsonString(dataReturnDtoChgAPIDataReturn);

            // Both branches assign msgReturned, so the publish step below always has a reply to
            // send.
            ChgLogHelper.updateLog(chgExternalRecord, errorMsg, 0L, msgReturned, ChgLogStatusEnum
                    .FAIL.getFlag());
        }
        // 反馈调用结果
        if (HRStringUtils.isEmpty(chgExternalRecord.getResultCallBackQueue())) {
            // Without a callback queue the result exists only in the log.
            return;
        }
        MQHelper.publish(msgReturned, chgExternalRecord.getResultCallBackQueue());
    }

    /**
     * 处理人员的流动的变化
     *
     * @param chgExternalRecord
     */
    private void handlerPersonFlow(ChgExternalRecordDto chgExternalRecord) {
        if (chgExternalRecord != null) {
            String billNo = chgExternalRecord.getBillNo();
            // Only bills whose number contains "adm" are handled; the part before the first "#" is
            // read as the id of an hrpi_empposorgrel row, so "123#adm" loads row 123, and a first
            // part that is not a number throws into writeExternalRecord's failure branch.
            if (HRStringUtils.isNotEmpty(billNo) && billNo.contains("adm")) {
                Long depEmpId = chgExternalRecord.getDepEmpId();
                // Loads every person-flow row of the position record in the message, with the
                // fields that updatePersonFlow rewrites.
                DynamicObject[] dys = PersonFlowRepository.query("id,flowtype,flowtime,flowyear,flowmonth," +
                                "flowquarter,flowweek,adminorg," +
                                "orglonghisid,adminorghis," +
                                "orglongnumber",
                        new QFilter[]{new QFilter("depemp", "=", depEmpId)});
                if (!HRArrayUtils.isEmpty(dys)) {
                    String[] result = HRStringUtils.split(billNo, "#");
                    Long id = Long.valueOf(result[0]);
                    LOGGER.info("handlerPersonFlow#depEmpId={},id={}", depEmpId, id);
                    DynamicObject empPosOrgRel = RepositoryUtils.queryById("hrpi_empposorgrel", id);
                    if (empPosOrgRel != null) {
                        // 取出adminorg的值
                        Long adminOrgId = empPosOrgRel.getLong("adminorg.id");
                        for (DynamicObject dy : dys) {
                            if (dy != null) {
                                // 取出流动数据的adminorg的id
                                if (dy.getLong("adminorg.id") == adminOrgId) {
                                    // 内部流动数据和要修改的行政组织ID一样，不修改
                                } else {
                                    // Flow type "1" is dated by the position's start date and type
                                    // "2" by its end date; rows of any other type are only logged
                                    // and keep their values.
                                    if (HRStringUtils.equals("1", dy.getString("flowtype"))) {
                                        Date flowTime = empPosOrgRel.getDate("startdate");
                                        updatePersonFlow(adminOrgId, dy, flowTime);
                                    } else if (HRStringUtils.equals("2", dy.getString("flowtype"))) {
                                        Date flowTime = empPosOrgRel.getDate("enddate");
                                        updatePersonFlow(adminOrgId, dy, flowTime);
                                    } else {
                                        LOGGER.info("handlerPersonFlow#flowtype is wrong!");
                                    }
                                }
                            }
                        }
                        // 如果存在流动数据，则更新人员流动数据
                        try {
                            // Writes back the whole array, changed rows or not; a failure here is
                            // logged and swallowed, so the change record still reports success.
                            PersonFlowRepository.update(dys);
                        } catch (Exception exception) {
                            LOGGER.error("PersonFlowRepository  update is exception:", exception);
                        }
                    }

                } else {
                    LOGGER.info("handlerPersonFlow#depEmpId={},==>PersonFlowRepository.query result is empty!",
                            depEmpId);
                }

            } else {
                LOGGER.info("handlerPersonFlow#modified field not contain adminorg!");
            }

        }
    }

    /**
     * 更新人员流动数据
     *
     * @param adminOrgId 行政组织id
     * @param dy         流动数据
     * @param flowTime   更改的日期
     */
    private void updatePersonFlow(Long adminOrgId, DynamicObject dy, Date flowTime) {
        // The year, quarter, month and week columns are all derived from the same date, so they
        // always agree with flowtime.
        dy.set("flowtime", flowTime);
        dy.set("flowyear", HRDateTimeUtils.getYear(flowTime));
        dy.set("flowquarter", HRDateTimeUtils.getQuarter(flowTime));
        dy.set("flowmonth", HRDateTimeUtils.getMonth(flowTime));
        dy.set("flowweek", HRDateTimeUtils.getWeek(flowTime));
        dy.set("adminorg", adminOrgId);
        List<Long> ids = new ArrayList<>();
        ids.add(adminOrgId);
        // 获取指定日期的行政组织区间信息
        Map<String, Map<String, Object>> result = (Map<String, Map<String, Object>>) HRMServiceHelper
                .invokeHRMPService("haos"
                        , "IHAOSBatchAdminOrgStructQueryService", "adminOrgStructQuery", new Object[]{ids,
                                dy.getDate("flowtime"),
                                Boolean.TRUE});
        LOGGER.info("updatePersonFlow#flowTime={},result={}", flowTime, SerializationUtils.toJsonString(result));
        Map<String, Object> infoMap = result.get(String.valueOf(adminOrgId));
        // If the service returns nothing for the organisation, the organisation and dates are
        // still changed but the history, structure and long-number columns keep their old values.
        if (infoMap != null) {
            dy.set("adminorghis", infoMap.get("id"));
            dy.set("orglonghisid", infoMap.get("adminorgstructvid"));
            dy.set("orglongnumber", infoMap.get("longnumber"));
        }
    }

    /**
     * 保存外部系统档案的变动数据
     *
     * @param chgExternalRecord
     * @return
     */
    private Long saveExternalRecord(ChgExternalRecordDto chgExternalRecord) {
        // 保存对象
        DynamicObject fileChgRedDy = RECORD_HELPER.generateEmptyDynamicObject();
        // 设置动作
        DynamicObject action = getActionById(chgExternalRecord.getActionId());
        // The category is copied from the action itself, so the record's category always matches
        // its action.
        fileChgRedDy.set("chgaction", action);
        // 设置异动类别
        fileChgRedDy.set("chgcategory", action.get("chgcategory"));
        // 设置数据状态为已生效
        fileChgRedDy.set("datastatus", ChgRecordStatusEnum.CHANGED.getCode());
        // 生效日期
        fileChgRedDy.set("effecttime", chgExternalRecord.getBsed());
        // 外部系统来源单据编号
        fileChgRedDy.set("billno", chgExternalRecord.getBillNo());
        // 外部系统来源
        fileChgRedDy.set("billsource", chgExternalRecord.getBillSource());

        DynamicObjectCollection collection = fileChgRedDy.getDynamicObjectCollection("entryentity");
        // 数据格式化处理
        formatCollection(chgExternalRecord, collection);
        // 填充系统信息
        ParserUtil.setSysField(fileChgRedDy);
        // The id is read after saving, since the saved object carries the id that is returned to
        // the caller.
        RECORD_HELPER.saveOne(fileChgRedDy);
        return fileChgRedDy.getLong("id");
    }

    /**
     * 格式化外部系统档案内容
     *
     * @param chgExternalRecord
     * @param collection
     */
    private void formatCollection(ChgExternalRecordDto chgExternalRecord, DynamicObjectCollection collection) {
        // 人员模型主模型和他的关联分录
        List<String> personModels = new ArrayList<>(Arrays.asList(PerModelConstants.PERSON_MODEL_PAGES));

        // 循环遍历每一种实体异动数据
        this.formatDataRow(chgExternalRecord, collection, personModels);

        // If the data rows already covered every person model entity, no placeholder rows are
        // needed.
        if (CollectionUtils.isEmpty(personModels)) {
            return;
        }

        // 设定人员模型中的数据，人员、雇员、任职信息、任职记录
        this.completePersonModelRecord(chgExternalRecord, collection, personModels);
    }

    /**
     * 格式化外部系统档案的DataRow
     *
     * @param chgExternalRecord 外部系统档案数据
     * @param collection        异动实体记录单分录
     * @param personModels      人员主子模型
     */
    private void formatDataRow(ChgExternalRecordDto chgExternalRecord,
                               DynamicObjectCollection collection, List<String> personModels) {
        List<Map<String, List<ChgExternalDataEntryDto>>> dataRow = chgExternalRecord.getDataRow();

        // A null or empty data-row list adds no rows and leaves every person model entity in the
        // list.
        if (CollectionUtils.isEmpty(dataRow)) {
            return;
        }

        // 循环遍历每一种实体异动数据
        dataRow.forEach(entityMap -> entityMap.forEach((entity, datas) -> {
            // Removing an entity here is what keeps completePersonModelRecord from adding a
            // duplicate unchanged row for it; for example, rows for hrpi_employee mean no
            // placeholder employee row is added.
            personModels.remove(entity);
            // 遍历具体数据（新增修改等）
            datas.forEach(data -> {
                // Each change becomes its own entry row, so an entity with three changes yields
                // three rows.
                DynamicObject dynNew = collection.addNew();
                // 将参数设置成异动数据格式
                ChgRecordEntryDto.recordEntrySetValue(dynNew, entity, data);
            });
        }));
    }

    /**
     * 外部系统档案中，数据中涉及人员时，设定那些人员模型中做了修改的实体
     *
     * @param chgExternalRecord
     * @param collection
     * @param personModels
     */
    private void completePersonModelRecord(ChgExternalRecordDto chgExternalRecord, DynamicObjectCollection collection, List<String> personModels) {
        // Each placeholder needs both an id in the message and an entity still in the list; the
        // before and after ids are the same, and the mode is UNCHANGED, so the row only records
        // which object was involved.
        if (chgExternalRecord.getPersonId() != null && personModels.contains("hrpi_person")) {
            // 人员Id
            DynamicObject dynNew = collection.addNew();
            dynNew.set("chgentity", "hrpi_person");
            dynNew.set("idbefore", chgExternalRecord.getPersonId());
            dynNew.set("idafter", chgExternalRecord.getPersonId());
            dynNew.set("chgmode", ChgModeEnum.UNCHANGED.getChgMode());
        }

        if (chgExternalRecord.getEmployeeId() != null && personModels.contains("hrpi_employee")) {
            // 雇员Id
            DynamicObject dynNew = collection.addNew();
            dynNew.set("chgentity", "hrpi_employee");
            dynNew.set("idbefore", chgExternalRecord.getEmployeeId());
            dynNew.set("idafter", chgExternalRecord.getEmployeeId());
            dynNew.set("chgmode", ChgModeEnum.UNCHANGED.getChgMode());
        }

        if (chgExternalRecord.getCmpEmpId() != null && personModels.contains("hrpi_cmpemp")) {
            // 任职信息Id
            DynamicObject dynNew = collection.addNew();
            // The company-employment row is filled from the message's company employment id, as
            // the other three are.
            dynNew.set("chgentity", "hrpi_cmpemp");
            dynNew.set("idbefore", chgExternalRecord.getCmpEmpId());
            dynNew.set("idafter", chgExternalRecord.getCmpEmpId());
            dynNew.set("chgmode", ChgModeEnum.UNCHANGED.getChgMode());
        }

        if (chgExternalRecord.getDepEmpId() != null && personModels.contains("hrpi_depemp")) {
            // 任职记录Id
            DynamicObject dynNew = collection.addNew();
            dynNew.set("chgentity", "hrpi_depemp");
            dynNew.set("idbefore", chgExternalRecord.getDepEmpId());
            dynNew.set("idafter", chgExternalRecord.getDepEmpId());
            dynNew.set("chgmode", ChgModeEnum.UNCHANGED.getChgMode());
        }
    }

    /**
     * 执行
     *
     * @param msg
     */
    public void execute(String msg) {
        ChgRecordExecutorDto chgRecordExecutor;
        try {
            // A message that cannot be parsed has no callback queue to read, so the method returns
            // after the error log with no reply.
            chgRecordExecutor = SerializationUtils.fromJsonString(msg, ChgRecordExecutorDto.class);
        } catch (Exception e) {
            LOGGER.error("CHG_HPFS_RECORD_EXECUTOR_ERROR:parameter parse error", e);
            // 无法解析参数时不能更新日志，只能根据请求id是否存在，来判断是否插入或直接返回
            ChgLogHelper.writeErrorLogBeforeChg(null, e);
            return;
        }

        String operation = chgRecordExecutor.getOperation();
        // 获取原来的异动ID
        DynamicObject dyn = this.getRawDyn(chgRecordExecutor);
        // 获取事项信息
        DynamicObject action = this.getActionById(chgRecordExecutor.getActionId());
        // 校验
        String errorMsg = this.validate(operation, dyn, action);

        // 消息返回
        String msgReturned = formatMsgReturned(errorMsg, chgRecordExecutor, dyn, action);

        // 反馈调用结果
        if (HRStringUtils.isEmpty(chgRecordExecutor.getResultCallBackQueue())) {
            return;
        }
        // The reply is published only after the save and log update in formatMsgReturned have
        // finished.
        MQHelper.publish(msgReturned, chgRecordExecutor.getResultCallBackQueue());
    }

    /**
     * 格式化返回参数
     *
     * @param errorMsg
     * @param chgRecordExecutor
     * @param dyn
     * @param action
     * @return
     */
    private String formatMsgReturned(String errorMsg, ChgRecordExecutorDto chgRecordExecutor, DynamicObject dyn, DynamicObject action) {
        String msgReturned;
        // 如果未异常则保存数据，成功或失败都要返回
        if (HRStringUtils.isEmpty(errorMsg)) {
            // 保存异动单据
            Long recordId = this.saveRecord(chgRecordExecutor, dyn, action);
            msgReturned = this.formatParamReturn(chgRecordExecutor, true, null);

            // 成功日志更新
            ChgLogHelper.updateSuccessLog(chgRecordExecutor, recordId, msgReturned);
        } else {
            // 失败返回
            msgReturned = this.formatParamReturn(chgRecordExecutor, false, errorMsg);

            // 失败日志更新
            ChgLogHelper.updateErrorLog(chgRecordExecutor, errorMsg, msgReturned);
        }
        return msgReturned;
    }

    /**
     * 获取原来的异动ID
     *
     * @param chgRecordExecutor
     * @return
     */
    private DynamicObject getRawDyn(ChgRecordExecutorDto chgRecordExecutor) {
        String billId = chgRecordExecutor.getBillId();
        String billSource = chgRecordExecutor.getBillSource();

        // A non-numeric bill id throws here, before any validation; the exception ends in
        // executeMsg's catch.
        QFilter billQFilter = new QFilter("bill", "=", Long.parseLong(billId));
        QFilter sourceQFilter = new QFilter("billsource", "=", billSource);
        // 异动状态不为终止
        QFilter statusQFilter = new QFilter("datastatus", "!=", ChgRecordStatusEnum.TERMINATED.getCode());

        return RECORD_HELPER.loadDynamicObject(new QFilter[]{billQFilter, sourceQFilter, statusQFilter});
    }

    /**
     * 获取事项
     *
     * @param actionId
     * @return
     */
    private DynamicObject getActionById(String actionId) {
        return getActionById(Long.valueOf(actionId));
    }

    /**
     * 获取事项
     *
     * @param actionId
     * @return
     */
    private DynamicObject getActionById(Long actionId) {
        HRBaseServiceHelper actionHelper = new HRBaseServiceHelper("hpfs_chgaction");
        // Builds a new helper on every call and matches the action by primary key.
        return actionHelper.loadDynamicObject(new QFilter("id", "=", actionId));
    }

    /**
     * 校验
     *
     * @param action
     * @return
     */
    private String validate(String operation, DynamicObject dyn, DynamicObject action) {
        String errorMsg = "";

        // Both checks always run and their messages are joined, so a missing action and an
        // operation that is not allowed report both texts in one string.
        errorMsg += validateAction(action);

        errorMsg += validateOperation(operation, dyn);

        return errorMsg;
    }

    /**
     * 校验事项
     *
     * @param action
     * @return
     */
    private String validateAction(DynamicObject action) {
        if (action == null) {
            return ResManager.loadKDString("该变动操作不存在。", "ChgRecordExecutorService_6", "hr-hpfs-business");
        }
        return "";
    }

    /**
     * 校验动作
     *
     * @param operation
     * @param dyn
     * @return
     */
    private String validateOperation(String operation, DynamicObject dyn) {
        // 1010 needs no existing record; 1020 allows none or one still SUBMITTED; 1030 and 1040
        // need an existing record that is not yet CHANGED; any other code fails. A null operation
        // throws here instead of returning a message.
        switch (operation) {
            case "1010":
                return dyn == null ? "" : ResManager.loadKDString("该单据已存在，无法再次提交。", "ChgRecordExecutorService_1", "hr-hpfs-business");
            case "1020":
                return dyn == null || HRStringUtils.equals(dyn.getString("datastatus"), ChgRecordStatusEnum.SUBMITTED.getCode()) ? "" : ResManager.loadKDString("该单据已生效或已处于待生效状态，无法修改该单据。", "ChgRecordExecutorService_7", "hr-hpfs-business");
            case "1030":
                return dyn != null && !HRStringUtils.equals(dyn.getString("datastatus"), ChgRecordStatusEnum.CHANGED.getCode()) ? "" : ResManager.loadKDString("该单据不存在或已生效，无法修改数据。", "ChgRecordExecutorService_3", "hr-hpfs-business");
            case "1040":
                return dyn != null && !HRStringUtils.equals(dyn.getString("datastatus"), ChgRecordStatusEnum.CHANGED.getCode()) ? "" : ResManager.loadKDString("该单据不存在，无法终止该单据。", "ChgRecordExecutorService_8", "hr-hpfs-business");
            default:
                return ResManager.loadKDString("不存在该操作。", "ChgRecordExecutorService_5", "hr-hpfs-business");
        }
    }

    /**
     * 保存人员异动单据
     *
     * @param chgRecordExecutor
     * @return
     */
    private Long saveRecord(ChgRecordExecutorDto chgRecordExecutor, DynamicObject dyn, DynamicObject action) {
        if (dyn == null) {
            // New records take bill id, bill number and source from the message; an existing
            // record keeps the values it already had for those fields.
            dyn = RECORD_HELPER.generateEmptyDynamicObject();
            dyn.set("bill", chgRecordExecutor.getBillId());
            dyn.set("billno", chgRecordExecutor.getBillNo());
            dyn.set("billsource", chgRecordExecutor.getBillSource());
        }

        // 生效日期
        dyn.set("effecttime", chgRecordExecutor.getBsed());

        // 设置异动类别
        dyn.set("chgcategory", action.getDynamicObject("chgcategory"));
        // 异动事项
        dyn.set("chgaction", action);

        // Attaches the rule linked to this action; if the lookup finds no rule, the record's rule
        // field is set to that empty result.
        this.setRuleByAction(action.getLong("id"), dyn);
        // 设置主模型的对应的对象，名称和Id
        String statusCode = ChgRecordStatusEnum.getCodeByOperation(chgRecordExecutor.getOperation());
        // Rebuilds the entry rows from the message, replacing those saved earlier.
        this.formatIdsRecord(dyn, chgRecordExecutor);

        if (StringUtils.isNotEmpty(statusCode)) {
            dyn.set("datastatus", statusCode);
        }

        ParserUtil.setSysField(dyn);

        RECORD_HELPER.saveOne(dyn);
        return dyn.getLong("id");
    }

    /**
     * 根据事项设置规则
     *
     * @param actionId
     */
    private void setRuleByAction(Long actionId, DynamicObject record) {
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hpfs_chgrule");
        DynamicObject rule = ruleHelper.loadDynamicObject(new QFilter("chgaction", "=", actionId));
        record.set("chgrule", rule);
    }

    /**
     * 格式化数据模型和Id
     *
     * @param record
     * @param chgRecordExecutor
     */
    private void formatIdsRecord(DynamicObject record, ChgRecordExecutorDto chgRecordExecutor) {
        DynamicObjectCollection collection = record.getDynamicObjectCollection("entryentity");

        // Clearing first means a modify operation replaces the earlier person rows instead of
        // adding to them.
        collection.clear();

        // 人员Id
        if (chgRecordExecutor.getPersonId() != null) {
            // Unlike the external flow, only idbefore is filled, and each row is added only when
            // its id is present in the message.
            DynamicObject dyn = collection.addNew();
            dyn.set("chgentity", "hrpi_person");
            dyn.set("chgmode", ChgModeEnum.UNCHANGED.getChgMode());
            dyn.set("idbefore", chgRecordExecutor.getPersonId());
        }

        // 雇员Id
        if (chgRecordExecutor.getEmployeeId() != null) {
            DynamicObject dyn = collection.addNew();
            dyn.set("chgentity", "hrpi_employee");
            dyn.set("chgmode", ChgModeEnum.UNCHANGED.getChgMode());
            dyn.set("idbefore", chgRecordExecutor.getEmployeeId());
        }

        // 任职信息Id
        if (chgRecordExecutor.getManagingScopeId() != null) {
            DynamicObject dyn = collection.addNew();
            // The company-employment row takes its id from the message's managing-scope id.
            dyn.set("chgentity", "hrpi_cmpemp");
            dyn.set("chgmode", ChgModeEnum.UNCHANGED.getChgMode());
            dyn.set("idbefore", chgRecordExecutor.getManagingScopeId());
        }

        // 任职记录Id
        if (chgRecordExecutor.getDepEmpId() != null) {
            DynamicObject dyn = collection.addNew();
            dyn.set("chgentity", "hrpi_depemp");
            dyn.set("chgmode", ChgModeEnum.UNCHANGED.getChgMode());
            dyn.set("idbefore", chgRecordExecutor.getDepEmpId());
        }
    }

    /**
     * 返回参数处理
     *
     * @param chgRecordExecutor
     * @param success
     * @param msg
     * @return
     */
    private String formatParamReturn(ChgRecordExecutorDto chgRecordExecutor, boolean success, String msg) {
        // The reply always holds these four keys; msg is null on success and carries the joined
        // validation text on failure.
        Map<String, Object> map = new HashMap<>(4);
        map.put("success", success);
        map.put("operation", chgRecordExecutor.getOperation());
        map.put("billid", chgRecordExecutor.getBillId());
        map.put("msg", msg);
        return SerializationUtils.toJsonString(map);
    }
}
