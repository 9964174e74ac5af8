/*
 * Validates processed initialization data through the HRPI person generic service and writes the
 * outcome onto the change business's log entries. validateByHRPI reshapes the per-entity
 * collections, sends them under caller "hpfs", and on success marks every log entry SUCCESS and
 * returns an empty string. On failure, parserErrorInfo removes each rejected row from the caller's
 * dynMap, builds an "entity:message;" summary, and writeBackValidStatus marks rejected entries
 * FAIL and the rest SUCCESS. Any exception raised along the way, including those thrown by
 * parserErrorInfo, is rethrown as a KDException carrying the change action id.
 */
package kd.hr.hpfs.business.perchg.executor.service;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgLogEntryStatusEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgLogEntryDto;

public class HRPIValidateFormattedDataService {

    private static final Log LOGGER = LogFactory.getLog(HRPIValidateFormattedDataService.class);

    /**
     * Single shared instance; the class keeps no per-call state, so concurrent callers only share
     * the static logger.
     */
    private static final HRPIValidateFormattedDataService HRPI_VALIDATE_FORMATTED_DATA_SERVICE = new HRPIValidateFormattedDataService();

    public static HRPIValidateFormattedDataService getInstance() {
        return HRPI_VALIDATE_FORMATTED_DATA_SERVICE;
    }

    /**
     * 对已加工的初始化数据做校验、根据校验结果回写
     * 1.调用HRPI接口校验 修改返回ErrorMsg
     * 2.解析ErrorMsg中的Id、对Id对应数据删除
     * 3.将Id对应logEntryDto验证结果改为失败
     *
     * @param dynMap 已加工的初始化数据
     * @param bizInfo 变动业务
     * @return HRPI校验失败信息
     */
    public String validateByHRPI(Map<String, DynamicObjectCollection> dynMap, PerChgBizInfo bizInfo) {
        // The reshaped list is what the API receives, while dynMap is still used afterwards so
        // rejected rows can be removed from it.
        List<Map<String, DynamicObjectCollection>> list = ExecutorDataFormatService.formatDataByApiFormat(dynMap);
        Map<String, Object> map = new HashMap<>(2);
        map.put("caller", "hpfs");
        map.put("data", list);
        try {
            Map<String, Object> res = HRPIServiceFactory.personGenericService.validate(map);
            // A null response leaves dynMap and every log entry's status untouched and only
            // reports the problem as text.
            if (res == null) {
                LOGGER.warn("CHG_HPFS_WARN IHRPIPersonGenericService.validate api res is null");
                return "IHRPIPersonGenericService.validate api res is null";
            }
            if ((Boolean)res.get("success")) {
                writeBackAllSuccessValidStatus(bizInfo);
                LOGGER.info("CHG_HPFS_WARN IHRPIPersonGenericService.validate success");
                return "";
            } else {
                List<Map<String, Object>> errorInfos = (List<Map<String, Object>>)res.get("errInfos");
                if (CollectionUtils.isEmpty(errorInfos)) {
                    return "IHRPIPersonGenericService.validate api.result is false ,errorInfo is empty";
                }
                return parserErrorInfo(errorInfos, dynMap, bizInfo);
            }
        }catch (Exception e) {
            String errorInfo = String.format(Locale.ROOT, "IHRPIPersonGenericService.validate api error:%s chgActionId:%s",
                    ExceptionUtils.getExceptionStackTraceMessage(e), bizInfo.getActionId());
            LOGGER.error(errorInfo,e);
            throw new KDException(e, new ErrorCode("validateByHRPI", errorInfo));
        }
    }

    /**
     * Each error info names an entity and its rejected rows. For example, {entityNumber
     * "hrpi_person", errorDatas [{id 5, errMsg "bad"}]} removes the row with id 5 from dynMap's
     * hrpi_person collection, records 5 → "bad", and yields "hrpi_person:bad;".
     */
    private String parserErrorInfo(List<Map<String, Object>> errorInfos, Map<String, DynamicObjectCollection> dynMap, PerChgBizInfo bizInfo) {
        StringBuilder stringBuilder = new StringBuilder();
        boolean isFail = false;
        Map<String, Map<Long, String>> entityErrMap = new HashMap<>(16);
        for (Map<String, Object> errorMap : errorInfos) {
            String entityNumber = (String)errorMap.get("entityNumber");
            // Only one entity in the business's must-fail list is needed to turn the whole result
            // into an exception after write-back.
            if (!isFail && bizInfo.getEntityName2ErrorIfVerificationFail().contains(entityNumber)) {
                isFail = true;
            }
            stringBuilder.append(entityNumber).append(":");
            List<Map<String, Object>> errorDatas = (List<Map<String, Object>>)errorMap.get("errorDatas");
            if (errorDatas == null) {
                // Rows removed for earlier entities stay removed when this throws, and no status
                // is written back.
                String errorInfo = String.format("parserErrorInfo entityNumber : %s, error is null : %s", entityNumber,errorMap.get("exceptionMessage"));
                throw new KDException(new RuntimeException(),new ErrorCode("parserErrorInfo", errorInfo));
            }
            errorDatas.forEach(row -> {
                Long id = (Long)(row.get("id"));
                String errorMsg = (String)row.get("errMsg");
                // dynMap must hold a collection for every entity the API reports; the row's id is
                // unboxed for the comparison.
                dynMap.get(entityNumber).removeIf(dyn -> dyn.getLong("id") == id);
                stringBuilder.append(errorMsg).append(";");
                entityErrMap.computeIfAbsent(entityNumber, map -> new HashMap<>(16)).put(id,errorMsg);
            });
        }
        // Write-back runs before the must-fail check, so log entries carry their FAIL and SUCCESS
        // statuses even when an exception follows.
        writeBackValidStatus(bizInfo, entityErrMap);
        if (isFail) {
            String errorInfo = String.format(Locale.ROOT, "HRPIValidateFormattedDataService.parserErrorInfo EntityName2ErrorIfVerificationFail errorInfo:%s, chgActionId:%s", stringBuilder, bizInfo.getActionId());
            throw new KDException(new RuntimeException(), new ErrorCode("parserErrorInfo", errorInfo));
        }
        return stringBuilder.toString();
    }

    /**
     * A log entry fails only if its own entity and id received a non-empty message; entries of
     * entities with no errors, and entries not mentioned, are set to SUCCESS.
     */
    private void writeBackValidStatus(PerChgBizInfo bizInfo, Map<String, Map<Long, String>> entityErrMap) {
        Map<String, Map<Long, ChgLogEntryDto>> logEntryMap = bizInfo.getLogEntryMap();
        logEntryMap.forEach((entityName, idMap) -> idMap.forEach((id,dto) -> {
            Map<Long, String> idErrMap = entityErrMap.get(entityName);
            if (!CollectionUtils.isEmpty(idErrMap) && !HRStringUtils.isEmpty(idErrMap.get(id))) {
                dto.setValidStatus(ChgLogEntryStatusEnum.FAIL.getCode());
                dto.setErrorMsg(idErrMap.get(id));
            } else {
                dto.setValidStatus(ChgLogEntryStatusEnum.SUCCESS.getCode());
            }
        }));
    }

    /**
     * Used only when the API reports overall success, so no error message is set on any entry.
     */
    private void writeBackAllSuccessValidStatus(PerChgBizInfo bizInfo) {
        Map<String, Map<Long, ChgLogEntryDto>> logEntryMap = bizInfo.getLogEntryMap();
        logEntryMap.forEach((entityName, idMap) -> idMap.forEach((id,dto) ->
                dto.setValidStatus(ChgLogEntryStatusEnum.SUCCESS.getCode())
        ));
    }
}
