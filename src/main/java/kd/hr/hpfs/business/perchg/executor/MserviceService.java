/*
 * Takes a message-queue payload describing person-change bills and turns it into a PerChgParam.
 * Each bill is then run under a distributed lock keyed by bill source and bill id. Inside the
 * lock, the hpfs_chgrecord table is checked for an already-changed record with the same source,
 * bill and action. If one exists, a success result enriched with the new entity ids is returned
 * and logged with failed status. Otherwise the bill's config, rule, guide table and data are
 * loaded and ExecutorService.executeSingle runs the change. Per-bill results are collected,
 * optionally published as JSON to a callback queue, and the thread-local log id is removed when
 * the public execute call ends.
 */
package kd.hr.hpfs.business.perchg.executor;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hpfs.business.domain.repository.perchg.ChgGuideBaseRepository;
import kd.hr.hpfs.business.perchg.common.ChgLogHelper;
import kd.hr.hpfs.business.perchg.common.MQHelper;
import kd.hr.hpfs.business.perchg.config.ConfigService;
import kd.hr.hpfs.business.perchg.exception.PerChgException;
import kd.hr.hpfs.business.perchg.executor.enums.ChgLogStatusEnum;
import kd.hr.hpfs.business.perchg.executor.enums.ChgRecordStatusEnum;
import kd.hr.hpfs.business.perchg.executor.service.InitDataQueryService;
import kd.hr.hpfs.business.perchg.executor.util.PerChgUtils;
import kd.hr.hpfs.common.enums.ChgCarrierEnum;
import kd.hr.hpfs.common.perchg.PerChgBizOperateType;
import kd.hr.hpfs.common.perchg.PerChgEnumUtil;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizResult;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgParam;
import kd.sdk.hr.hpfs.common.perchg.PerChgConstants;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 变动自定义微服务调用服务
 *
 */
public class MserviceService implements PerChgConstants {
    private static final Log LOGGER = LogFactory.getLog(MserviceService.class);

    /**
     * Eagerly created shared instance; the class keeps no instance fields, so one object can serve
     * every caller.
     */
    private static final MserviceService MSERVICESERVICE = new MserviceService();
    public static MserviceService getInstance() {
        return MSERVICESERVICE;
    }
    /*
     * MQ调用最原始的方法
     *
     * 入参格式示例:
     * {
     *     "operatetype": 2,
     *     "billdata": JSON字符串，存储的对象为 PerChgParam
     *  }
     */
    public List<PerChgBizResult> execute(String msg) throws PerChgException {
        // Left null until parsing succeeds, so if deserialization throws, the generic catch passes
        // null to the error log.
        PerChgParam perChgParam = null;
        List<PerChgBizResult> bizResultList = new ArrayList<>();
        try {
            // 打印收到的消息
            LOGGER.info("CHG_HPFS getMessage: " + msg);

            final Map<String, Object> mqParam = SerializationUtils.fromJsonString(msg, Map.class);
            // billdata is re-serialized with HRJSONUtils before being parsed, so it can arrive
            // either as a nested JSON object or as a JSON string.
            perChgParam = SerializationUtils.fromJsonString(HRJSONUtils.toString(mqParam.get("billdata")), PerChgParam.class);

            // 重置请求上下文的第三方应用id
            resetRequestContext(perChgParam);

            // 操作类型，提交单据，撤销单据等
            final Integer operateTypeCode = (Integer) mqParam.get("operatetype");
            // The result is empty when every bill entry lacks both source and id, or the bill list
            // is empty. The check below then records a "no executable bill" error instead of
            // leaving the log pending.
            bizResultList = execute(perChgParam, operateTypeCode);
            // 没有可执行的单据时，日志记为失败，不再停留在待处理
            if (CollectionUtils.isEmpty(bizResultList)) {
                ChgLogHelper.writeErrorLogBeforeChg(perChgParam, ResManager.loadKDString("消息中没有可执行的单据。", "MserviceService_1", "hr-hpfs-business"));
            }

            String resultCallBackQueue = perChgParam.getResultCallBackQueue();

            // 消息回调队列名
            if(StringUtils.isNotEmpty(resultCallBackQueue) && !CollectionUtils.isEmpty(bizResultList)) {
                // Results are published only when a callback queue is named and at least one
                // result exists; an empty run sends nothing.
                MQHelper.publish(JSONObject.toJSONString(bizResultList), resultCallBackQueue);
            }
        } catch (PerChgException perChgException) {
            LOGGER.error("CHG_HPFS_ERROR MserviceService.execute perChgException:", perChgException);
            // PerChgException, for example a lock timeout, is rethrown to the caller. Any other
            // exception is only logged, and the method returns whatever bizResultList held, empty
            // if the failure happened before the inner execute returned.
            throw perChgException;
        } catch (Exception e) {
            LOGGER.error("CHG_HPFS_ERROR MserviceService.execute Error:", e);
            // 写日志
            ChgLogHelper.writeErrorLogBeforeChg(perChgParam, e);
        } finally {
            // Removing the thread-local log id here keeps an id set for this message from carrying
            // over to the next message handled on the same thread.
            ChgLogHelper.LOG_ID_THREAD_LOCAL.remove();
        }
        return bizResultList;
    }

    /**
     * Bills run one at a time in list order, and each appends to the shared result list. A
     * PerChgException from one bill stops the loop and skips the remaining bills.
     */
    private List<PerChgBizResult> execute(PerChgParam perChgParam, Integer operateTypeCode) {
        List<PerChgBizResult> bizResultList = new ArrayList<>();
        List<PerChgBizInfo> bizInfos = perChgParam.getBizInfoList();
        for (PerChgBizInfo bizInfo : bizInfos) {
            String billSource = bizInfo.getBillSource();
            Long billId = bizInfo.getBillId();
            // An entry is skipped only when both fields are missing. With just one present it
            // still runs, and the lock key contains the text "null".
            if (StringUtils.isEmpty(billSource) && Objects.isNull(billId)) {
                continue;
            }
            perChgExecuteDistributed(bizResultList, bizInfo, operateTypeCode);
        }
        return bizResultList;
    }

    private void perChgExecuteDistributed(List<PerChgBizResult> bizResultList, PerChgBizInfo bizInfo, Integer operateTypeCode)
            throws PerChgException {
        String billSource = bizInfo.getBillSource();
        Long billId = bizInfo.getBillId();
        Long actionId = bizInfo.getActionId();
        // Example: source "src" and id 1001 give the key "src_1001". Every message for the same
        // bill contends for the same lock.
        String dlockKey = String.join("_", billSource, String.valueOf(billId));
        LOGGER.info("MserviceService#perChgExecuteDistributed dlockKey is {}", dlockKey);
        try(DLock dLock = DLock.create(dlockKey)){
            // The wait is bounded by PerChgUtils.getDLockTimeout(). On timeout the thrown
            // PerChgException passes through the first catch unchanged.
            if (dLock.tryLock(PerChgUtils.getDLockTimeout())) {
                // 重复消费
                DynamicObject successBill = querySuccessBill(billSource, billId, actionId);
                if (!Objects.isNull(successBill)) {
                    bizResultList.add(billExisted(successBill, bizInfo));
                    return;
                }
                // The per-bill log entry is written only after the lock is held and the bill is
                // known not to be done yet.
                ChgLogHelper.writeLogAfterObtainDLock(bizInfo);
                perChgExecute(bizResultList, bizInfo, operateTypeCode, billId);
            } else {
                LOGGER.warn("MserviceService#perChgExecuteDistributed tryLock overTime");
                //尝试获取锁超时，抛出异常
                throw new PerChgException("tryLock fail");
            }
        } catch (PerChgException perChgException) {
            LOGGER.error("MserviceService.execute perChgExecuteDistributed perChgException", perChgException);
            throw perChgException;
        } catch (Exception e) {
            LOGGER.error("MserviceService.execute in dlock error:", e);
            // Any non-PerChgException failure becomes a fail result carrying the stack trace and a
            // FAIL log entry, and the outer loop continues with the next bill.
            PerChgBizResult result = PerChgBizResult.fail(billId, billSource, ExceptionUtils.getStackTrace(e));
            ChgLogHelper.updateLogResult(bizInfo, result, ChgLogStatusEnum.FAIL.getFlag());
            bizResultList.add(result);
        }
    }

    /**
     * 实际操作方法
     */
    private void perChgExecute(List<PerChgBizResult> bizResultList, PerChgBizInfo bizInfo, Integer operateTypeCode, Long billId) {
        // A one-element list is built because the config and data-query services take lists of
        // bills.
        List<PerChgBizInfo> bizInfoList = new ArrayList<>();
        bizInfoList.add(bizInfo);

        PerChgBizOperateType operateType = PerChgEnumUtil.getByBizOperateCode(PerChgBizOperateType.class, operateTypeCode);

        // 查询所有配置数据
        List<Long> pchgCnfIdList = bizInfoList.stream().map(PerChgBizInfo::getActionId).collect(Collectors.toList());
        Map<String, Object> allConfig = ConfigService.getInstance().getAllConfigByBillConfId(pchgCnfIdList);
        // The change rule is picked from the configs loaded just above, so the config query must
        // run first.
        bizInfo.setChgRule(ConfigService.getInstance().getChgRuleByBizInfo(bizInfo, allConfig));
        ConfigService.getInstance().initBizInfo(bizInfo);

        // 查询具体的变动数据， key：单据id， value： 变动数据
        Map<Long, Map<String, List<DynamicObject>>> trueData = new InitDataQueryService().getAllBillTrueData(bizInfoList,
                operateType);

        // This is null when the query returned nothing for this bill id; the executor receives it
        // unchanged.
        Map<String, List<DynamicObject>> sourceData = trueData.get(billId);

        // 组装指导表数据
        DynamicObject chgGuideBase = ChgGuideBaseRepository.getInstance().queryGuideBaseByAction(bizInfo.getActionId(), ChgCarrierEnum.CARRIER_BILL.getCode());
        // The guide record travels to the executor inside the shared config map under the
        // "chgGuideBase" key.
        allConfig.put("chgGuideBase", chgGuideBase);
        // 执行变动
        PerChgBizResult perChgBizResult = ExecutorService.getInstance().executeSingle(bizInfo, operateType, allConfig, sourceData);
        bizResultList.add(perChgBizResult);
    }

    /**
     * 单据已生效，返回结果
     */
    private PerChgBizResult billExisted(DynamicObject successBill, PerChgBizInfo bizInfo) {
        Long recordId = successBill.getLong("id");
        // The result is marked success so that the caller receives the existing record id, yet it
        // also carries an error message and a FAIL log status.
        PerChgBizResult perChgBizResult = PerChgBizResult.success(bizInfo.getBillId(), bizInfo.getBillSource(), recordId);
        // 补充重复消费的结果数据
        wrapPerChgBizResultForRepeatConsume(perChgBizResult, bizInfo);
        // Event and record id are copied onto bizInfo before the log update so that the log entry
        // points at the existing change record.
        bizInfo.setEventId((Long) successBill.get("event"));
        bizInfo.setChgrecordId(recordId);

        perChgBizResult.setErrMsg(ResManager.loadKDString("无法生效，当前单据已生效。", "MserviceService_0", "hr-hpfs-business"));
        // 写到日志
        ChgLogHelper.updateLogResult(bizInfo, perChgBizResult, ChgLogStatusEnum.FAIL.getFlag());
        return perChgBizResult;
    }

    /**
     * 查询成功的单据
     */
    private DynamicObject querySuccessBill(String billSource, Long billId, Long actionId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_chgrecord");
        QFilter billSourceFilter = new QFilter("billsource", "=", billSource);
        QFilter billIdFilter = new QFilter("bill", "=", billId);
        QFilter actionFilter = new QFilter("chgaction", "=", actionId);
        // Only records whose data status equals CHANGED count as already applied; records in any
        // other status let the bill run again.
        QFilter transactionStatusFilter = new QFilter("datastatus", "=", ChgRecordStatusEnum.CHANGED.getCode());
        return helper.queryOne("id,bill,billsource,event",
                new QFilter[]{billSourceFilter, billIdFilter, transactionStatusFilter, actionFilter});
    }

    // 包装重复消费数据
    private void wrapPerChgBizResultForRepeatConsume(PerChgBizResult result, PerChgBizInfo bizInfo) {
        // 记录id
        Long recordId = result.getRecordId();
        // A null or zero record id skips the entry lookup; the action lookup below still runs.
        if (!Objects.isNull(recordId) && recordId != 0) {
            // 如果结果不为空，则补充结果
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_chgrecord");
            QFilter filter = new QFilter("id", "=", recordId);
            DynamicObject record = helper.queryOne("entryentity.chgentity,entryentity.idafter", new QFilter[]{filter});
            if (Objects.isNull(record)) {
                return;
            }
            DynamicObjectCollection entryEntity = record.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                return;
            }
            // Each entry's entity number selects which new-id field to fill from idafter. Unlisted
            // entities are ignored, and if an entity repeats, the last entry wins.
            for (DynamicObject object : entryEntity) {
                String entityNumber = object.getString("chgentity.number");
                Long afterId = (Long) object.get("idafter");
                switch (entityNumber) {
                    case "hrpi_person":
                        result.setNewPersonId(afterId);
                        break;
                    case "hrpi_employee":
                        result.setNewEmployeeId(afterId);
                        break;
                    case "hrpi_cmpemp":
                        result.setNewComEmpId(afterId);
                        break;
                    case "hrpi_depemp":
                        result.setNewDepEmpId(afterId);
                        break;
                    case "hspm_ermanfile":
                        result.setNewErfileId(afterId);
                        break;
                    default:
                        break;
                }
            }
        }
        // 变动操作id
        Long actionId = bizInfo.getActionId();
        if (!Objects.isNull(actionId) && actionId != 0) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_chgaction");
            QFilter filter = new QFilter("id", "=", actionId);
            // The hpfs_chgaction row's action_id is used as the message-sync action id; it stays
            // unset if the row is missing.
            DynamicObject chgAction = helper.queryOne("action_id", filter);
            if (!Objects.isNull(chgAction)) {
                result.setMsgSynActionId(chgAction.getLong("action_id"));
            }
        }
    }

    private void resetRequestContext(PerChgParam param) {
        try {
            // A failure here is only logged, and processing continues with the app id the context
            // already had.
            RequestContext.get().setApi3rdAppId(param.getAppId());
        } catch (Exception exe) {
            LOGGER.error("create user info failed", exe);
        }
    }
}
