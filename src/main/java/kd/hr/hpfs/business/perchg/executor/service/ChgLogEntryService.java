/*
 * Turns change-tactic results held in a PerChgBizInfo into log rows. formatLogEntry records one
 * ChgLogEntryDto per parsed historic record, keyed by entity name and record id.
 * formatLogEntryDto2Dyn later copies those dtos into the log object's "entryentity" rows, so
 * formatLogEntry must run first. formatLogPlugin fills "pluginentry" from the biz info's plugin
 * list and result map. Long messages are stored twice, truncated in the display field and whole in
 * a *_tag field.
 */
package kd.hr.hpfs.business.perchg.executor.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.perchg.parser.ParserResult;
import kd.hr.hpfs.common.enums.ChgLogPluginExeStatusEnum;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgLogEntryDto;

public class ChgLogEntryService{
    /**
     * Only static fields exist, so the single shared instance carries no per-call state.
     */
    private static final ChgLogEntryService CHG_LOG_ENTRY_SERVICE = new ChgLogEntryService();
    private static final Log LOGGER = LogFactory.getLog(ChgLogEntryService.class);

    public static ChgLogEntryService getInstance() {
        return CHG_LOG_ENTRY_SERVICE;
    }

    /**
     * 格式化logEntry
     */
    public void formatLogEntry(Long tacticId, PerChgBizInfo bizInfo, List<ParserResult> tacticResult) {
        for (ParserResult result : tacticResult) {
            String entityName = (String) result.getParserParam().get("entityName");
            DynamicObject dyn = (DynamicObject) result.getParserParam().get("hisDy");
            // Each parser result must carry a "hisDy" object, whose id becomes the dto's data id.
            long id = dyn.getLong("id");
            bizInfo.setLogEntryMap(entityName, id, ChgLogEntryDto.init(entityName, tacticId, id));
        }
    }

    /**
     * 将logEntryMap中的数据回写到DynamicObject
     */
    public void formatLogEntryDto2Dyn(DynamicObject logDyn, PerChgBizInfo bizInfo) {
        Map<String, Map<Long, ChgLogEntryDto>> logEntryMap = bizInfo.getLogEntryMap();
        // Returns before clearing, so rows already in entryentity stay when there is nothing to
        // write.
        if(logEntryMap.isEmpty()){
            LOGGER.warn("CHG_HPFS_WARN formatLogEntryDto2Dyn logEntryMap.isEmpty");
            return;
        }
        DynamicObjectCollection collection = logDyn.getDynamicObjectCollection("entryentity");
        // Clearing first makes repeated calls replace the rows instead of appending duplicates.
        collection.clear();
        logEntryMap.forEach((entityName, entryMap) -> entryMap.forEach((id, dto) -> {
            DynamicObject dyn = collection.addNew();
            dyn.set("chgtactic", dto.getChgTacticId());
            dyn.set("chgobject", dto.getChgObject());
            dyn.set("dataid", dto.getDataId());
            dyn.set("validstatus", dto.getValidStatus());
            dyn.set("savestatus", dto.getSaveStatus());
            dyn.set("errormsg", subStringError(dto.getErrorMsg()));
            // 完整执行结果（可能超过默认字符串长度）存储在此字段
            dyn.set("errormsg_tag", dto.getErrorMsg());
        }));

    }

    public void formatLogPlugin(DynamicObject logDyn, PerChgBizInfo bizInfo) {
        DynamicObjectCollection pluginEntry = logDyn.getDynamicObjectCollection("pluginentry");
        pluginEntry.clear();
        List<DynamicObject> pluginEntryList = bizInfo.getPluginEntry();
        Map<String, String> pluginResMap = bizInfo.getPluginResMap();
        // Unlike the entry write-back, the plugin rows are already cleared here, so empty input
        // leaves pluginentry empty.
        if(CollectionUtils.isEmpty(pluginEntryList) || CollectionUtils.isEmpty(pluginResMap)){
            String warnInfo = "formatLogPlugin pluginEntryList or pluginResMap is empty, chgActionId:"
                    + bizInfo.getActionId() + ",billNo:" + bizInfo.getBillNo();
            LOGGER.warn(warnInfo);
            return;
        }
        pluginEntryList.forEach(plugin -> {
            String errorMsg = pluginResMap.get(plugin.getString("plugin.number"));
            // Keeps at most 255 characters, for example a 300-character message keeps its first
            // 255. Null or empty messages pass through unchanged.
            String errorMsgSub = !HRStringUtils.isEmpty(errorMsg) && errorMsg.length() >= 255 ? errorMsg.substring(0, 255) : errorMsg;
            // The status is derived from the full message, not the truncated one.
            String exeStatus = ChgLogPluginExeStatusEnum.getStatusByMsg(errorMsg);
            DynamicObject dynamicObject = pluginEntry.addNew();
            dynamicObject.set("plugin",plugin.getDynamicObject("plugin"));
            dynamicObject.set("exestatus",exeStatus);
            dynamicObject.set("occasion",plugin.getString("plugin.occasion"));
            dynamicObject.set("isinterrupted",plugin.get("isinterrupted"));
            // 完整执行结果（可能超过默认字符串长度）存储在此字段
            dynamicObject.set("error_tag",errorMsg);
            dynamicObject.set("error",errorMsgSub);
        });
    }

    /**
     * Messages of up to 250 characters are returned as is. A longer one becomes its first 250
     * characters plus "...", for 253 in total. Null or empty input is returned unchanged.
     */
    private String subStringError(String errorMsg) {
        if (!HRStringUtils.isEmpty(errorMsg) && errorMsg.length() > 250) {
            return errorMsg.substring(0, 250) + "...";
        }
        return errorMsg;
    }
}
