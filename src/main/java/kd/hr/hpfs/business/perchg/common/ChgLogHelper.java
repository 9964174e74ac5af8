/*
 * Keeps one hpfs_chglog row per processed change message and updates it as processing moves on. A
 * writeLogAfterReceive overload saves a new row and stores its key in LOG_ID_THREAD_LOCAL;
 * writeLogBeforeRetry instead points that thread-local at a row that already exists. The other
 * writers that take no row reload the row by that key, overwrite some fields and save it. On any
 * thread, one of those three methods must run before updateLogResult, writeErrorLogBeforeChg,
 * writeLogAfterObtainDLock or either updateLog. The queryChgLog and save methods work on rows
 * passed in or queried directly and skip the thread-local.
 */
package kd.hr.hpfs.business.perchg.common;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.perchg.executor.enums.ChgLogStatusEnum;
import kd.hr.hpfs.business.perchg.executor.model.ChgExternalRecordDto;
import kd.hr.hpfs.business.perchg.executor.model.ChgRecordExecutorDto;
import kd.hr.hpfs.business.perchg.executor.service.ChgLogEntryService;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizResult;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgParam;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 日志工作类
 */
public class ChgLogHelper {

    /**
     * Holds the primary key of the log row for the message now being handled on this thread. Code
     * running on another thread sees its own value, so a helper called from there does not reach
     * this row.
     */
    public static final ThreadLocal<Long> LOG_ID_THREAD_LOCAL = new ThreadLocal<>();

    private static final HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hpfs_chglog");

    /**
     * Field list loaded by both queryChgLog overloads.
     */
    private static final String SELECT_PROPERTIES_CONSUME = "transactionstatus,consumer,params,billid,billsource,appid,chgrecord,event,errorlog,rtparams,transactionstatus,consumeexetime";

    /**
     * Takes the key from the object that saveOne returns, so it is the key the store assigned to
     * the new row.
     */
    public static void writeLogAfterReceive(String msg){
        DynamicObject logDy = createLogDyByMsg(msg);
        DynamicObject log = (DynamicObject) logHelper.saveOne(logDy);
        LOG_ID_THREAD_LOCAL.set((Long) log.getPkValue());
    }

    /**
     * 构造 logDy 对象
     */
    private static DynamicObject createLogDyByMsg(String msg) {
        DynamicObject logDy = logHelper.generateEmptyDynamicObject();
        // New rows start with status "0" and the receive time; "4" is set later by
        // writeLogAfterObtainDLock or writeLogBeforeRetry.
        logDy.set("transactionstatus", "0");
        logDy.set("consumeexetime", new Date());
        logDy.set("params",msg);
        return logDy;
    }

    public static void writeLogAfterObtainDLock(PerChgBizInfo bizInfo) {
        // Reloads the row so that the fields saved at receive time, such as params, are kept when
        // it is saved again.
        DynamicObject logDy = logHelper.queryOne(LOG_ID_THREAD_LOCAL.get());
        logDy.set("billid", bizInfo.getBillId());
        logDy.set("billsource", bizInfo.getBillSource());
        logDy.set("billno", bizInfo.getBillNo());
        logDy.set("chgaction", bizInfo.getActionId());
        logDy.set("transactionstatus", "4");
        logHelper.saveOne(logDy);

    }

    /**
     * Reuses a row that already exists, for example one returned by queryChgLog. It refreshes the
     * execution time and then repoints the thread-local, so the updates after it on this thread go
     * to this row and not to a new one.
     */
    public static void writeLogBeforeRetry(DynamicObject logDy) {
        logDy.set("consumeexetime", new Date());
        logDy.set("transactionstatus", "4");
        logHelper.saveOne(logDy);
        LOG_ID_THREAD_LOCAL.set((Long) logDy.getPkValue());
    }

    /**
     * The consumer written here is what queryChgLog(consumer, status) filters on. Rows saved
     * through the one-argument overload leave it unset, so only queryChgLog(status) can find them.
     */
    public static void writeLogAfterReceive(String msg, String consumer) {
        DynamicObject logDy = createLogDyByMsg(msg);
        logDy.set("consumer", consumer);
        DynamicObject log = (DynamicObject) logHelper.saveOne(logDy);
        LOG_ID_THREAD_LOCAL.set((Long) log.getPkValue());
    }


    /**
     * Takes appid from the current request context, not from bizInfo. rtparams holds the whole
     * bizResult serialized to JSON by fastjson. The two ChgLogEntryService calls change logDy in
     * place, so they must stay before the single saveOne or their changes are not saved.
     */
    public static void updateLogResult(PerChgBizInfo bizInfo, PerChgBizResult bizResult, String transactionStatus) {
        DynamicObject logDy = logHelper.queryOne(LOG_ID_THREAD_LOCAL.get());
        logDy.set("billid", bizInfo.getBillId());
        logDy.set("billsource", bizInfo.getBillSource());
        logDy.set("appid", RequestContext.get().getApi3rdAppId());
        logDy.set("chgrecord", bizInfo.getChgrecordId());
        logDy.set("event", bizInfo.getEventId());
        logDy.set("errorlog", bizResult.getErrMsg());
        logDy.set("rtparams", JSONObject.toJSONString(bizResult));
        logDy.set("transactionstatus", transactionStatus);
        logDy.set("billno", bizInfo.getBillNo());
        logDy.set("chgaction", bizInfo.getActionId());
        ChgLogEntryService.getInstance().formatLogEntryDto2Dyn(logDy, bizInfo);
        ChgLogEntryService.getInstance().formatLogPlugin(logDy, bizInfo);
        logHelper.saveOne(logDy);
    }

    /**
     * 功能描述:执行变更之前记录错误日志
     **/
    public static void writeErrorLogBeforeChg(PerChgParam perChgParam, Exception e) {
        // Passes the full stack trace text on as the error message.
        writeErrorLogBeforeChg(perChgParam, ExceptionUtils.getStackTrace(e));
    }


    /**
     * Only the first bizInfo in the list supplies bill data. When perChgParam is null or its list
     * is empty, only the error text and FAIL status are written, and the bill fields keep whatever
     * the row already held.
     */
    public static void writeErrorLogBeforeChg(PerChgParam perChgParam, String errorMsg) {
        DynamicObject logDy = logHelper.queryOne(LOG_ID_THREAD_LOCAL.get());
        if(!Objects.isNull(perChgParam) && !CollectionUtils.isEmpty(perChgParam.getBizInfoList())){
            PerChgBizInfo info = perChgParam.getBizInfoList().get(0);
            logDy.set("billid", info.getBillId());
            logDy.set("billsource", info.getBillSource());
            logDy.set("appid", perChgParam.getAppId());
            logDy.set("billno", info.getBillNo());
            logDy.set("chgaction", info.getActionId());
        }
        logDy.set("errorlog", errorMsg);
        logDy.set("transactionstatus", ChgLogStatusEnum.FAIL.getFlag());
        logHelper.saveOne(logDy);
    }

    /**
     * Changes only errorlog on the row passed in and leaves its transaction status as it was.
     */
    public static void updateErrorLog(DynamicObject logDy, Exception exception){
        logDy.set("errorlog", ExceptionUtils.getStackTrace(exception));
        logHelper.saveOne(logDy);
    }

    public static void updateErrorLog(ChgRecordExecutorDto chgRecordExecutor, Exception exception, String returnParam){
        updateErrorLog(chgRecordExecutor,ExceptionUtils.getStackTrace(exception), returnParam);
    }

    public static void updateErrorLog(ChgRecordExecutorDto chgRecordExecutor, String errorMsg, String returnParam){
        // Failures record chgrecord as 0L rather than null, so a failed row carries id 0 in that
        // field.
        updateLog(chgRecordExecutor, errorMsg,0L,returnParam,ChgLogStatusEnum.FAIL.getFlag());
    }

    public static void updateSuccessLog(ChgRecordExecutorDto chgRecordExecutor, Long recordId,String returnParam){
        // Passes a null error, so any error text written earlier on this row is cleared once the
        // record succeeds.
        updateLog(chgRecordExecutor,null,recordId,returnParam,ChgLogStatusEnum.RECORD_SUCCESS.getFlag());
    }

    /**
     * Overwrites every field it touches on each call, so a null argument clears that field.
     */
    public static void updateLog(ChgRecordExecutorDto chgRecordExecutor, String error,Long recordId,String returnParam,String transactionStatus){
        DynamicObject logDy = logHelper.queryOne(LOG_ID_THREAD_LOCAL.get());
        logDy.set("billid", chgRecordExecutor.getBillId());
        logDy.set("billsource", chgRecordExecutor.getBillSource());
        logDy.set("appid", chgRecordExecutor.getAppId());
        logDy.set("chgrecord", recordId);
        logDy.set("errorlog", error);
        logDy.set("rtparams", returnParam);
        logDy.set("transactionstatus", transactionStatus);
        logDy.set("billno", chgRecordExecutor.getBillNo());
        logDy.set("chgaction", chgRecordExecutor.getActionId());
        logHelper.saveOne(logDy);
    }

    /**
     * Unlike the ChgRecordExecutorDto overload, writes neither billid nor appid, so those keep the
     * values from earlier steps.
     */
    public static void updateLog(ChgExternalRecordDto chgExternalRecordDto, String error,Long recordId,String returnParam,String transactionStatus){
        DynamicObject logDy = logHelper.queryOne(LOG_ID_THREAD_LOCAL.get());
        logDy.set("chgrecord", recordId);
        logDy.set("errorlog", error);
        logDy.set("rtparams", returnParam);
        logDy.set("transactionstatus", transactionStatus);
        logDy.set("chgaction", chgExternalRecordDto.getActionId());
        logDy.set("billsource",chgExternalRecordDto.getBillSource());
        logDy.set("billno", chgExternalRecordDto.getBillNo());
        logHelper.saveOne(logDy);
    }

    /**
     * 查询hpfs_chglog单据列表
     */
    public static DynamicObject[] queryChgLog(String consumer, String status) {
        // Rows must match both filters: this consumer and this transaction status.
        QFilter consumerFilter = new QFilter("consumer", "=", consumer);
        QFilter statusFilter = new QFilter("transactionstatus", "=", status);
        return logHelper.query(SELECT_PROPERTIES_CONSUME, new QFilter[]{consumerFilter, statusFilter});
    }

    /**
     * 保存单据-单条
     */
    public static void save(DynamicObject chgLog) {
        logHelper.saveOne(chgLog);
    }

    /**
     * 保存单据-批量
     */
    public static void save(DynamicObject[] chgLogs) {
        logHelper.save(chgLogs);
    }

    /**
     * Matches on status alone, across all consumers, including rows saved with no consumer.
     */
    public static DynamicObject[] queryChgLog(String status) {
        QFilter statusFilter = new QFilter("transactionstatus", "=", status);
        return logHelper.query(SELECT_PROPERTIES_CONSUME, new QFilter[]{statusFilter});
    }
}
