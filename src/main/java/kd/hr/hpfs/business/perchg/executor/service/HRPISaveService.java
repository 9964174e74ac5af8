/*
 * Saves grouped history objects through the personGenericService batch save and records the
 * outcome in the PerChgBizInfo it is given. saveBatchData runs a fixed order: build the request,
 * save, parse the response, write version ids, then invalidate attachment rows. The parse step
 * sets each log entry's save status and throws on any reported error, so the later steps run only
 * after a clean save. Version ids are then written onto the change records. Last, older current
 * attachment rows of the old person are invalidated when PerChgUtils.skipCreateNewPerson returns
 * true. The bizInfo's change records (getIdsRecord) and log entries (getLogEntryMap) are the state
 * that each step reads or changes.
 */
package kd.hr.hpfs.business.perchg.executor.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.domain.repository.hrpi.PersonEntityConfRepository;
import kd.hr.hpfs.business.perchg.executor.util.PerChgUtils;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgLogEntryStatusEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgLogEntryDto;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;
import kd.sdk.hr.hpfs.common.constants.ChgConstants;

/**
 * Keeps no state of its own beyond the logger and singleton; every result lands in the passed
 * PerChgBizInfo.
 */
public class HRPISaveService implements ChgConstants {

    private static final Log LOGGER = LogFactory.getLog(HRPISaveService.class);

    private static final HRPISaveService HRPI_SAVE_SERVICE = new HRPISaveService();

    public static HRPISaveService getInstance(){
        return HRPI_SAVE_SERVICE;
    }

    public void saveBatchData(final Map<String, DynamicObjectCollection> dynMap, PerChgBizInfo bizInfo){
        // Entity names are dropped here; each entity group is sent as its own map under the
        // hisDyns key.
        List<Map<String, DynamicObjectCollection>> dynList = ExecutorDataFormatService.formatDataByApiFormat(dynMap);
        // 调用底座接口
        Map<String, Object> res = HRPIServiceFactory.personGenericService.saveBatch(formatParamMap(dynList, bizInfo));
        // 解析执行保存的结果
        List<Map<String, Object>> dataRes = parseVersionChangeRespDataList(res, bizInfo);
        // 保存成功后 需要回写vid
        writeBackVidAfterSuccess(dataRes, bizInfo);
        // 非新员工则需要失效附属历史
        invalidOldPersonAttach(bizInfo);
    }

    /**
     * Requests an all-or-nothing save through the mustAllSuccess flag, tagged with the caller code
     * and the event id.
     */
    private Map<String, Object> formatParamMap(List<Map<String, DynamicObjectCollection>> dynList, PerChgBizInfo bizInfo) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("caller", "hpfs");
        map.put("eventId", bizInfo.getEventId());
        map.put("mustAllSuccess", Boolean.TRUE);
        map.put("data", dynList);
        return map;
    }

    /**
     * 回写vid到变更记录
     * 
     * @param dataRes 底座保存返回数据
     * @param bizInfo 入参bizinfo
     */
    private void writeBackVidAfterSuccess(List<Map<String, Object>> dataRes, PerChgBizInfo bizInfo) {
        // Maps each entity number to boid-to-version-id pairs that are then written onto change
        // records.
        Map<String, Map<Long, Long>> idMaps = new HashMap<>(16);
        dataRes.forEach(row -> {
            String entityNumber = (String) row.get("entitynumber");
            DynamicObject[] dyns = (DynamicObject[]) row.get("newDynamicObjects");
            // id与boid不同时，记录该boid需要回写的vid
            Arrays.stream(dyns).forEach(dyn -> {
                // A returned object whose id differs from its boid is a separate version, so its
                // id is kept as the version id for that boid.
                if (dyn.getLong("boid") != dyn.getLong("id")) {
                    idMaps.computeIfAbsent(entityNumber, mapNew -> new HashMap<>(1)).put(dyn.getLong("boid"),
                        dyn.getLong("id"));
                }
            });
            // 仅返回一条数据时，以sourcevid作为回写的vid
            if (dyns.length == 1) {
                // With exactly one returned object its sourcevid replaces any pair put above for
                // the same boid, e.g. id 2, boid 1, sourcevid 3 ends as 1 to 3.
                idMaps.computeIfAbsent(entityNumber, mapNew -> new HashMap<>(1)).put(dyns[0].getLong("boid"),
                    dyns[0].getLong("sourcevid"));
            }
        });
        idMaps.forEach((entityName, idMap) -> {
            // Computed once per entity before the loop, so after the first new record is added,
            // later boids of that entity still take the new-record branch.
            boolean noRecord = CollectionUtils.isEmpty(bizInfo.getIdsRecord().get(entityName));
            idMap.forEach((boid, vid) -> {
                List<ChgRecordEntryDto> list = bizInfo.getIdsRecord().get(entityName);
                if (noRecord) {
                    // When the entity had no change records yet, each boid gets a new record that
                    // holds only the boid and the version id.
                    bizInfo.setIdsRecord(entityName, ChgRecordEntryDto.formatRecord(null, null, boid, vid, "", ""));
                } else {
                    // Every existing record whose id after or id before equals the boid gets the
                    // version id; a boid matching no record is not written anywhere.
                    list.stream().filter(row -> boid.equals(row.getIdAfter()) || boid.equals(row.getIdBefore()))
                        .forEach(row -> row.setVidAfter(vid));
                }
            });
        });
    }

    /**
     * 非创建新员工时， 需要手动失效附表数据
     * 
     * @param bizInfo 入参
     */
    private void invalidOldPersonAttach(PerChgBizInfo bizInfo) {
        // Attachment invalidation happens only when skipCreateNewPerson returns true; otherwise
        // the method logs and returns.
        if (!PerChgUtils.skipCreateNewPerson(bizInfo)) {
            LOGGER.info("skipCreateNewPerson result is false, pass invalidOldPersonAttach");
            return;
        }
        List<String> personAttachEntityNumber = PersonEntityConfRepository.getPersonAttachEntityNumber();
        LOGGER.debug("invalidOldPersonAttach begin, the personId is {} ,the personAttachEntityNumber {}",
            bizInfo.getOldPersonId(),
            Objects.nonNull(personAttachEntityNumber) && personAttachEntityNumber.size() > 0
                ? SerializationUtils.toJsonString(personAttachEntityNumber) : "");
        // Per attachment entity, collects the id after of each add-new change record; attachment
        // entities without such records are not queried.
        Map<String, List<Long>> createMap = new HashMap<>();
        Map<String, List<ChgRecordEntryDto>> idsRecord = bizInfo.getIdsRecord();
        idsRecord.forEach((entityNumber, records) -> {
            if (personAttachEntityNumber.contains(entityNumber) && Objects.nonNull(records) && records.size() > 0) {
                records.stream().filter(record -> ChgModeEnum.ADD_NEW.getChgMode().equals(record.getChgMode()))
                    .forEach(
                        record -> createMap.computeIfAbsent(entityNumber, list -> new ArrayList<>()).add(record.getIdAfter()));
            }
        });
        // Together these select the old person's rows with datastatus 1 that are the current
        // version.
        QFilter personFilter = new QFilter("person.id", "=", bizInfo.getOldPersonId());
        QFilter datastatusFilter = new QFilter("datastatus", "=", "1");
        QFilter iscurrentversionFilter = new QFilter("iscurrentversion", "=", "1");
        createMap.forEach((entityName, ids) -> {
            // 失效该人员下非本次新增的当前版本附表数据
            QFilter newBoidFilter = new QFilter("boid", "not in", ids);
            HRBaseServiceHelper attachServiceHelper = new HRBaseServiceHelper(entityName);
            DynamicObject[] attachDataArr = attachServiceHelper.loadDynamicObjectArray(new QFilter[] {personFilter,
                datastatusFilter, iscurrentversionFilter, newBoidFilter});
            if (Objects.nonNull(attachDataArr) && attachDataArr.length > 0) {
                Arrays.stream(attachDataArr).forEach(attachData -> {
                    // Each loaded row gets datastatus 99 and an invalid-mode change record built
                    // from its id and sourcevid; the whole array is then written back in one
                    // updateDatas call.
                    attachData.set("datastatus", "99");
                    bizInfo.setIdsRecord(entityName, ChgRecordEntryDto.formatRecord(attachData.getLong("id"),
                        attachData.getLong("sourcevid"), attachData.getLong("id"), null,
                        ChgModeEnum.INVALID.getChgMode(), ""));
                });
                attachServiceHelper.updateDatas(attachDataArr);
            } else {
                LOGGER.warn(
                    "HRPISaveService#invalidOldPersonAttach not currentversionData, the entityName is {}, personid {}",
                    entityName, bizInfo.getOldPersonId());
            }
        });

    }

    /**
     * Reads only the first element of data: its nested versionChangeRespDataList becomes the
     * returned list and its errorMessage starts the error text. When data is absent the list stays
     * empty. Any exception while reading, including a null response or a failed cast, is logged
     * with the serialized response and rethrown as a KDException.
     */
    private List<Map<String, Object>> parseVersionChangeRespDataList(Map<String, Object> res, PerChgBizInfo bizInfo) {
        List<Map<String, Object>> successDataList = new ArrayList<>(10);
        StringBuilder errorMsg = new StringBuilder();
        try {
            List<Map<String, Object>> data = (List<Map<String, Object>>)res.get("data");
            if (data != null) {
                Map<String, Object> dataMap = (Map<String, Object>)data.get(0).get("data");
                successDataList = (List<Map<String, Object>>)dataMap.get("versionChangeRespDataList");
                errorMsg.append(data.get(0).get("errorMessage") == null ? "" : (String)data.get(0).get("errorMessage"));
            }
            appendErrorMsg(res, errorMsg, bizInfo);
        } catch (Exception e) {
            String errorInfo = String.format(Locale.ROOT,
                "CHG_HPFS_ERROR saveBatchData.parseVersionChangeRespDataList res error format res : %s",
                res == null ? null : SerializationUtils.toJsonString(res));
            LOGGER.error(errorInfo, e);
            throw new KDException(e, new ErrorCode("parseVersionChangeRespDataList", errorInfo));
        }
        // Any collected error text fails the whole save; success statuses are written only when
        // none was found.
        if (HRStringUtils.isNotEmpty(errorMsg.toString())) {
            String errorInfo =
                String.format(Locale.ROOT, "saveBatchData.parseVersionChangeRespDataList save fail , errorInfo : %s",
                    errorMsg);
            throw new KDException(new RuntimeException(),
                new ErrorCode("parseVersionChangeRespDataList", errorInfo));
        }
        writeBackSaveSuccessStatus(bizInfo);
        return successDataList;
    }

    /**
     * 回写没保存成功的历史状态
     * 
     * @param res 返回结果
     * @param stringBuilder 拼接返回
     * @param bizInfo 回写业务对象
     */
    private void appendErrorMsg(Map<String, Object> res, StringBuilder stringBuilder, PerChgBizInfo bizInfo) {
        // Each errInfos entry may hold entityNumber, exceptionMessage and errorDatas rows of id
        // and errMsg, e.g. entity A with message M and row 5 with error E appends "A:M;5:E;".
        List<Map<String, Object>> errInfos = (List<Map<String, Object>>)res.get("errInfos");
        if (CollectionUtils.isEmpty(errInfos)) {
            LOGGER.warn("CHG_HPFS_WARN appendErrorMsg errInfos is empty");
            return;
        }
        Map<String, String> entityErrMap = new HashMap<>(16);
        Map<String, Map<Long, String>> entityIdErrMap = new HashMap<>(16);
        errInfos.forEach(errorInfo -> {
            String entityNumber = (String)errorInfo.get("entityNumber");
            // The entity number is appended even when the entry has no message or rows, so any
            // entry makes the error text non-empty and the save fail.
            stringBuilder.append(entityNumber).append(":");
            String exceptionMessage =
                errorInfo.get("exceptionMessage") == null ? "" : (String)errorInfo.get("exceptionMessage");
            if (HRStringUtils.isNotEmpty(exceptionMessage)) {
                entityErrMap.put(entityNumber, exceptionMessage);
                stringBuilder.append(exceptionMessage).append(";");
            }
            List<Map<String, Object>> errDatas = (List<Map<String, Object>>)errorInfo.get("errorDatas");
            if (CollectionUtils.isEmpty(errDatas)) {
                LOGGER.warn("CHG_HPFS_WARN appendErrorMsg errDatas is empty");
                // This return ends only the current entry's lambda; the remaining entries are
                // still processed.
                return;
            }
            errDatas.forEach(errData -> {
                Long id = (Long)errData.get("id");
                String errMsg = (String)errData.get("errMsg");
                stringBuilder.append(id).append(":").append(errMsg).append(";");
                entityIdErrMap.computeIfAbsent(entityNumber, map -> new HashMap<>(16)).put(id, errMsg);
            });
        });
        // Reached only with a non-empty errInfos, which always leaves error text behind, so the
        // parse step throws afterwards.
        writeBackSaveFailStatus(bizInfo, entityIdErrMap, entityErrMap);
    }

    /**
     * 回写保存失败记录
     * 
     * @param bizInfo 回写业务对象
     * @param entityIdErrMap id报错信息
     * @param entityErrMap 实体报错信息
     */
    private void writeBackSaveFailStatus(PerChgBizInfo bizInfo, Map<String, Map<Long, String>> entityIdErrMap,
        Map<String, String> entityErrMap) {
        Map<String, Map<Long, ChgLogEntryDto>> logEntryMap = bizInfo.getLogEntryMap();
        logEntryMap.forEach((entityName, idMap) -> {
            String entityErr = entityErrMap.get(entityName);
            idMap.forEach((id, dto) -> {
                Map<Long, String> idErrMap = entityIdErrMap.get(entityName);
                // 如果实体信息有报错，直接判定该批次内容全部保存失败，如果该实体信息成功，检查是否存在id的报错信息，如果有，直接报错给出
                if (HRStringUtils.isNotEmpty(entityErr)) {
                    dto.setSaveStatus(ChgLogEntryStatusEnum.FAIL.getCode());
                    dto.setErrorMsg(entityErr);
                } else if (!CollectionUtils.isEmpty(idErrMap) && !HRStringUtils.isEmpty(idErrMap.get(id))) {
                    dto.setSaveStatus(ChgLogEntryStatusEnum.FAIL.getCode());
                    dto.setErrorMsg(idErrMap.get(id));
                } else {
                    // Entries with no error of their own are marked SKIP because the batch as a
                    // whole failed.
                    dto.setSaveStatus(ChgLogEntryStatusEnum.SKIP.getCode());
                }
            });

        });
    }

    /**
     * 回写保存成功记录
     *
     * @param bizInfo 回写业务对象
     */
    private void writeBackSaveSuccessStatus(PerChgBizInfo bizInfo) {
        Map<String, Map<Long, ChgLogEntryDto>> logEntryMap = bizInfo.getLogEntryMap();
        logEntryMap.forEach((entityName, idMap) -> idMap.forEach((id, dto) -> {
            // Only entries whose validStatus is SUCCESS get save status SUCCESS; every other entry
            // is marked SKIP.
            if (HRStringUtils.equals(dto.getValidStatus(), ChgLogEntryStatusEnum.SUCCESS.getCode())) {
                dto.setSaveStatus(ChgLogEntryStatusEnum.SUCCESS.getCode());
            } else {
                dto.setSaveStatus(ChgLogEntryStatusEnum.SKIP.getCode());
            }
        }));
    }
}
