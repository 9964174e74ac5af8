/*
 * Reads and writes change records (hpfs_chgrecord) and their entry rows. The two read endpoints
 * load a record by id, check it exists, and add header fields plus either a flat list of entries
 * or rows grouped by depemp that carry boid, vid and chgmode per entity. On the grouped path,
 * formatId and the single- and multiple-org helpers build the rows first;
 * completePersonAndEmployee then attaches person and employee data. addFileChangeRecord saves a
 * record from a PerChgBizInfo, getFlowOutPersonCount counts flow-out records through three
 * narrowing queries, and getChgRecord lists records per sign. All state is held in static final
 * helpers behind one shared instance.
 */
package kd.hr.hpfs.business.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.domain.repository.RepositoryUtils;
import kd.hr.hpfs.business.domain.repository.hrpi.CmpEmpRepository;
import kd.hr.hpfs.business.domain.repository.hrpi.DepEmpRepository;
import kd.hr.hpfs.business.perchg.executor.enums.ChgRecordStatusEnum;
import kd.hr.hpfs.business.perchg.parser.util.ParserUtil;
import kd.hr.hpfs.business.utils.ChgApiDataReturnUtils;
import kd.hr.hpfs.common.constants.PerModelConstants;
import kd.hr.hpfs.common.enums.ChgSign2EntityNumberEnum;
import kd.hr.hpfs.common.enums.FlowTypeEnum;
import kd.hr.hpfs.common.model.ChgRecordQueryModel;
import kd.hr.hpfs.common.model.ResponseResult;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgFlowTypeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

/**
 * 变动记录 service
 */
public class ChgRecordService {

    /**
     * Returned by getInstance; every field is static final, so one shared instance serves all
     * callers.
     */
    private static final ChgRecordService CHG_RECORD_SERVICE = new ChgRecordService();

    /**
     * Each helper is bound to one entity number and used by every call. This one also runs the
     * final count in getFlowOutPersonCount.
     */
    private static final HRBaseServiceHelper CHG_RECORD_HELPER = new HRBaseServiceHelper("hpfs_chgrecord");

    private static final HRBaseServiceHelper CHG_RECORD_ENTRY_HELPER = new HRBaseServiceHelper("hpfs_chgrecordentry");

    /**
     * Used only by getFlowOutPersonCount to find the assignment rows for the requested positions.
     */
    private static final HRBaseServiceHelper HRPI_EMPPOSORGREL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");

    /**
     * Used by addPersonAndEmployee to resolve the person and employee behind a depemp boid.
     */
    private static final HRBaseServiceHelper HRPI_DEPEMP_HELPER = new HRBaseServiceHelper("hrpi_depemp");

    private static final Log LOGGER = LogFactory.getLog(ChgRecordService.class);

    public static ChgRecordService getInstance() {
        return CHG_RECORD_SERVICE;
    }

    /**
     * 事务变动接口
     *
     * @param recordId 变动id
     */
    public Map<String, Object> getChgInfoByRecordId(Long recordId) {
        // Any exception from loading or formatting is caught and becomes a failure map carrying
        // its message, so callers get a result map instead of a thrown exception.
        try {
            DynamicObject chgRecord = CHG_RECORD_HELPER.loadDynamicObject(new QFilter("id", QCP.equals, recordId));
            // validate returns an empty string when the record was found; any other value means
            // the id matched nothing.
            String errorMsg = validate(chgRecord);
            if (!StringUtils.isEmpty(errorMsg)) {
                return ChgApiDataReturnUtils.formatDataReturned(false, errorMsg, new HashMap<>(0));
            }
            // false selects the grouped formatId path, which is followed by the person and
            // employee completion.
            Map<String, Object> res = formatResult(chgRecord, false);
            return ChgApiDataReturnUtils.formatDataReturned(true, null, res);
        } catch (Exception e) {
            LOGGER.error("CHG_HPFS_ERROR getChgInfoByRecordId recordId:{}", recordId, e);
            String errMsg = String.format(Locale.ROOT, ResManager.loadKDString("事务变动内部错误。%s", "ChgRecordService_0", "hr-hpfs-business"), e.getMessage());
            return ChgApiDataReturnUtils.formatDataReturned(false, errMsg, new HashMap<>(0));
        }
    }

    /**
     * 事务变动明细接口
     *
     * @param recordId 变动id
     */
    public Map<String, Object> getChgInfoDetailByRecordId(Long recordId) {
        try {
            DynamicObject chgRecord = CHG_RECORD_HELPER.loadDynamicObject(new QFilter("id", QCP.equals, recordId));
            String errorMsg = validate(chgRecord);
            if (!StringUtils.isEmpty(errorMsg)) {
                return ChgApiDataReturnUtils.formatDataReturned(false, errorMsg, new HashMap<>(0));
            }
            // true selects the flat formatDetail list; the person and employee completion is
            // skipped on this path.
            Map<String, Object> res = formatResult(chgRecord, true);
            return ChgApiDataReturnUtils.formatDataReturned(true, null, res);
        } catch (Exception e) {
            LOGGER.error("CHG_HPFS_ERROR getChgInfoDetailByRecordId recordId:{}", recordId, e);
            String errMsg = String.format(Locale.ROOT, ResManager.loadKDString("事务变动内部错误。%s", "ChgRecordService_0", "hr-hpfs-business"), e.getMessage());
            return ChgApiDataReturnUtils.formatDataReturned(false, errMsg, new HashMap<>(0));
        }
    }

    /**
     * Builds the localized not-found message only when the record is null; callers test the result
     * with isEmpty.
     */
    private String validate(DynamicObject chgRecord) {
        String errorMsg = "";
        if (chgRecord == null) {
            errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("%s变动记录不存在。", "ChgRecordService_1", "hr-hpfs-business"), errorMsg);
        }
        return errorMsg;
    }

    /**
     * The header fields go in first; "data" must be put before completePersonAndEmployee runs,
     * because that method reads it back from the map and replaces it.
     */
    private Map<String, Object> formatResult(DynamicObject chgRecord, boolean isDetail) {
        Map<String, Object> map = new HashMap<>(16);
        //格式化基础数据
        formatRecordAndBillInfo(map, chgRecord);
        //格式化数据
        DynamicObjectCollection collection = chgRecord.getDynamicObjectCollection("entryentity");
        // The two branches put different list types under "data". completePersonAndEmployee casts
        // to formatId's type, which is why it is only called when isDetail is false.
        map.put("data", isDetail ? formatDetail(collection): formatId(collection));
        //补全人员、任职经历 基本信息
        if (!isDetail) {
            completePersonAndEmployee(collection, map);
        }
        return map;
    }

    /**
     * 补全人员、任职经历 基本信息
     *
     * @param collection 异动事务明细列表
     * @param map 结果集
     */
    @SuppressWarnings("unchecked")
    private void completePersonAndEmployee(DynamicObjectCollection collection, Map<String, Object> map) {
        // With exactly one row, the same person and employee maps are taken from the entries as a
        // whole. With several rows, each row is resolved through its own depemp. A null or empty
        // list gets nothing added.
        List<Map<String, Map<String, Object>>> list = (List<Map<String, Map<String, Object>>>)map.get("data");
        if (list != null && list.size() == 1) {
            formatUniqueMap(collection, "hrpi_person", list);
            formatUniqueMap(collection, "hrpi_employee", list);
        } else if (list != null && list.size() > 1) {
            addPersonAndEmployee(collection, list);
        }
        map.put("data", list);
    }

    /**
     * 格式化人员、任职经历信息
     *
     * @param collection 异动字段明细
     * @param entityName 人员、任职经历
     * @param list 历史数据
     */
    private void formatUniqueMap(DynamicObjectCollection collection, String entityName, List<Map<String, Map<String, Object>>> list) {
        // Keeps only the entries of the given entity. If none exist, the rows are left without
        // that key.
        List<DynamicObject> entityRows = collection.stream().filter(row -> HRStringUtils.equals(entityName, row.getString("chgentity.number")))
                .collect(Collectors.toList());
        if (null == entityRows || entityRows.size() == 0) {
            return;
        }
        // With several matching entries, those with an empty chgmode are dropped and the lowest
        // chgmode string wins. For example, between modes "b" and "a", the "a" entry is used.
        DynamicObject entityRow = entityRows.size() == 1 ? entityRows.get(0) : entityRows.stream().filter(row -> HRStringUtils.isNotEmpty(row.getString("chgmode")))
                .sorted((row1, row2) -> row1.getString("chgmode").compareTo(row2.getString("chgmode"))).findFirst().get();
        String chgMode = entityRow.getString("chgmode");
        long boid;
        long vid;
        // For ADD_NEW the after ids are read; every other mode reads the before ids.
        if (HRStringUtils.equals(chgMode, ChgModeEnum.ADD_NEW.getChgMode())) {
            boid = entityRow.getLong("idafter");
            vid = entityRow.getLong("vidafter");
        } else {
            boid = entityRow.getLong("idbefore");
            vid = entityRow.getLong("vidbefore");
        }
        // No flow type is passed, so the map has no flowtype key. The same map instance is stored
        // in every row of the list.
        Map<String, Object> res = formatBoidVid(boid, vid, chgMode, "");
        list.forEach(row -> row.put(entityName, res));
    }

    /**
     * 一条人员的多任职经历
     *
     * @param collection 异动数据
     * @param list 历史数据
     */
    private void addPersonAndEmployee(DynamicObjectCollection collection, List<Map<String, Map<String, Object>>> list) {
        // Indexes the person and employee entries by idafter in one shared map. A later entry with
        // the same idafter replaces an earlier one, whichever entity it belongs to.
        Map<Long, DynamicObject> personEmployeeIdEntryMap = new HashMap<>();
        for (DynamicObject chgRecordEntry : collection) {
            if (!HRStringUtils.equals("hrpi_employee", chgRecordEntry.getString("chgentity.number")) && !HRStringUtils.equals("hrpi_person", chgRecordEntry.getString("chgentity.number"))) {
                continue;
            }
            personEmployeeIdEntryMap.put(chgRecordEntry.getLong("idafter"), chgRecordEntry);
        }
        // Rows with no depemp map, a null or 0 boid, or no depemp found by the query keep whatever
        // person and employee data they already have.
        list.forEach(row -> {
            Map<String, Object> depEmpMap = row.get("hrpi_depemp");
            if (depEmpMap == null || depEmpMap.size() <= 0) {
                return;
            }
            // formatBoidVid stores boid as a Long, so this cast matches the maps built in this
            // class.
            Long boid = (Long) depEmpMap.get("boid");
            if (null == boid || boid == 0L) {
                return;
            }
            // Only the person and employee references are selected, because only their ids are
            // read below.
            DynamicObject depemp = HRPI_DEPEMP_HELPER.queryOne("person,employee", boid);
            if (null == depemp) {
                return;
            }
            long personId = depemp.getLong("person.id");
            long employeeId = depemp.getLong("employee.id");
            buildResData(personId, personEmployeeIdEntryMap, row, collection, "hrpi_person");
            buildResData(employeeId, personEmployeeIdEntryMap, row, collection, "hrpi_employee");
        });
    }

    /**
     * Prefers the entry whose idafter equals the resolved id. Otherwise it falls back to any entry
     * of the same entity. If the entity has no entries at all, the row gets no key for it.
     */
    private void buildResData(Long id, Map<Long, DynamicObject> personEmployeeIdEntryMap, Map<String, Map<String, Object>> row, DynamicObjectCollection collection, String entityName) {
        DynamicObject chgRecordEntry = personEmployeeIdEntryMap.get(id);
        if (chgRecordEntry != null) {
            row.put(entityName, buildEntryData(chgRecordEntry));
        } else {
            DynamicObject entityRow = collection.stream().filter(row1 -> HRStringUtils.equals(entityName, row1.getString("chgentity.number"))).findAny().orElse(null);
            if (entityRow != null) {
                row.put(entityName, buildEntryData(entityRow));
            }
        }
    }

    /**
     * Chooses before or after ids with the same ADD_NEW rule as formatUniqueMap, and passes no
     * flow type.
     */
    private Map<String, Object> buildEntryData(DynamicObject chgRecordEntry) {
        String chgMode = chgRecordEntry.getString("chgmode");
        long boid;
        long vid;
        if (HRStringUtils.equals(chgMode, ChgModeEnum.ADD_NEW.getChgMode())) {
            boid = chgRecordEntry.getLong("idafter");
            vid = chgRecordEntry.getLong("vidafter");
        } else {
            boid = chgRecordEntry.getLong("idbefore");
            vid = chgRecordEntry.getLong("vidbefore");
        }
        return formatBoidVid(boid, vid, chgMode, "");
    }

    /**
     * 格式化 基础数据
     *
     * @param map 返回的结果集
     * @param chgRecord 异动事务
     */
    private void formatRecordAndBillInfo(Map<String, Object> map, DynamicObject chgRecord) {
        // Copies record-level fields into the result under API key names. The referenced data is
        // flattened to ids or numbers.
        map.put("chgCategoryId", chgRecord.getLong("chgcategory.id"));
        map.put("chgActionId", chgRecord.getLong("chgaction.id"));
        map.put("chgRuleId", chgRecord.getLong("chgrule.id"));
        // effecttime is returned as epoch milliseconds. A record without it throws here, and the
        // caller's catch reports the error.
        map.put("effectTime", chgRecord.getDate("effecttime").getTime());
        map.put("datastatus", chgRecord.getString("datastatus"));
        map.put("eventEntity", chgRecord.getString("evententity.number"));
        map.put("eventId", chgRecord.getLong("event"));
        map.put("billId", chgRecord.getLong("bill"));
        map.put("billNo", chgRecord.getString("billno"));
        map.put("billSource", chgRecord.getString("billsource.number"));
    }

    private List<Map<String, Object>> formatDetail(DynamicObjectCollection collection) {
        // Each entry becomes one map holding its entity number and these six fields as stored. No
        // entries are filtered out or grouped.
        List<String> entryFields = Arrays.asList("chgmode", "idbefore", "idafter", "vidbefore", "vidafter", "flowtype");
        return collection.stream()
                .map(dyn -> {
                    Map<String, Object> map = new HashMap<>(8);
                    map.put("entity", dyn.getString("chgentity.number"));
                    entryFields.forEach(entryField -> map.put(entryField, dyn.get(entryField)));
                    return map;
                })
                .collect(Collectors.toList());
    }

    private List<Map<String, Map<String, Object>>> formatId(DynamicObjectCollection collection) {
        // mapOrigin holds only the UNCHANGED cmpemp and depemp entries, grouped by entity. It is
        // used as the fallback when a mode has no changed entry for an entity.
        List<Map<String, Map<String, Object>>> idList = new ArrayList<>(10);
        List<String> entityList = Arrays.asList("hrpi_cmpemp", "hrpi_depemp");
        // Both this map and every map from formatChangeMap group only cmpemp and depemp entries.
        // Person and employee data is therefore added afterwards by completePersonAndEmployee.
        Map<String, List<DynamicObject>> mapOrigin = collection.stream().filter(row ->
                HRStringUtils.equals(row.getString("chgmode"), ChgModeEnum.UNCHANGED.getChgMode()) && entityList.contains(row.getString("chgentity.number")))
                .collect(Collectors.groupingBy(row -> row.getString("chgentity.number")));
        // Each ChgModeEnum value, UNCHANGED included, is processed in declaration order. The rows
        // in idList follow that order, and a mode's rows appear only if it has depemp entries.
        Arrays.stream(ChgModeEnum.values()).forEach(chgModeEnum -> formatChangeMap(collection, entityList, mapOrigin, chgModeEnum.getChgMode(), idList));
        return idList;
    }

    private Map<String, Map<String, Object>> formatUnchangedList(Map<String, List<DynamicObject>> mapOrigin) {
        Map<String, Map<String, Object>> res = new HashMap<>(8);
        Arrays.stream(PerModelConstants.PERSON_MODEL_PAGES).forEach(row -> {
            if (mapOrigin.get(row) != null) {
                DynamicObject dyn = mapOrigin.get(row).get(0);
                String flowType = getFlowType(dyn, row);
                res.put(row, formatBoidVid(dyn.getLong("idbefore"), dyn.getLong("vidbefore"), ChgModeEnum.UNCHANGED.getChgMode(), flowType));
            }
        });
        return res;
    }

    private void formatChangeMap(DynamicObjectCollection collection,
                                 List<String> entityList,
                                 Map<String, List<DynamicObject>> mapOrigin,
                                 String chgMode,
                                 List<Map<String, Map<String, Object>>> idList) {
        // Groups this mode's cmpemp and depemp entries by entity. A mode with only cmpemp entries,
        // or with none, adds no rows.
        Map<String, List<DynamicObject>> map2change = collection.stream()
                .filter(row -> HRStringUtils.equals(row.getString("chgmode"), chgMode) && entityList.contains(row.getString("chgentity.number")))
                .collect(Collectors.groupingBy(row -> row.getString("chgentity.number")));
        if (map2change.isEmpty() || map2change.get("hrpi_depemp") == null) {
            return;
        }
        idList.addAll(formatChangeList(map2change, mapOrigin, chgMode));
    }

    private List<Map<String, Map<String, Object>>> formatChangeList(Map<String, List<DynamicObject>> map2Change,
                                                                    Map<String, List<DynamicObject>> mapUnchanged,
                                                                    String chgMode) {
        // formatChangeMap only calls this when depemp entries exist, so the list is not null here.
        // One depemp entry gives one row; several give one row per depemp current version that is
        // found.
        List<DynamicObject> orgPersons = map2Change.get("hrpi_depemp");
        List<Map<String, Map<String, Object>>> idList = new ArrayList<>(10);
        if (orgPersons == null || orgPersons.size() == 1) {
            idList.add(formatSingleOrg(map2Change, mapUnchanged, chgMode));
        } else {
            formatMultipleOrg(orgPersons, map2Change, mapUnchanged, idList, chgMode);
        }
        return idList;
    }

    /**
     * Builds a single row by walking PERSON_MODEL_PAGES. For each entity it takes the first
     * changed entry, else the first unchanged entry, else logs a warning and leaves the entity
     * out.
     */
    private Map<String, Map<String, Object>> formatSingleOrg(Map<String, List<DynamicObject>> map2Change,
                                                             Map<String, List<DynamicObject>> mapUnchanged,
                                                             String chgMode) {
        Map<String, Map<String, Object>> res = new HashMap<>(8);
        Arrays.stream(PerModelConstants.PERSON_MODEL_PAGES).forEach(row -> {
            if (map2Change.get(row) != null) {
                DynamicObject dyn = map2Change.get(row).get(0);
                String flowType = getFlowType(dyn, row);
                // An id of 0 on the after side falls back to the before side. For example, idafter
                // 0 and idbefore 100 give boid 100; vid uses the same rule.
                long boid = dyn.getLong("idafter") == 0L ? dyn.getLong("idbefore"):dyn.getLong("idafter");
                long vid = dyn.getLong("vidafter") == 0L ? dyn.getLong("vidbefore"):dyn.getLong("vidafter");
                res.put(row, formatBoidVid(boid, vid, chgMode, flowType));
            } else if (mapUnchanged.get(row) == null) {
                LOGGER.warn(String.format("CHG_HPFS_WARN formatSingleOrg , both change & unChange are null, chgMode:%s,  entityName:%s", chgMode, row));
            } else {
                DynamicObject dyn = mapUnchanged.get(row).get(0);
                String flowType = getFlowType(dyn, row);
                // An entity taken from the unchanged group uses its before ids and is tagged
                // UNCHANGED, whatever mode is being processed.
                res.put(row, formatBoidVid(dyn.getLong("idbefore"), dyn.getLong("vidbefore"), ChgModeEnum.UNCHANGED.getChgMode(), flowType));
            }
        });
        //兜底  主任职经历单条，且没有人员任职关系变化时，需要补全该字段
        if (res.get("hrpi_cmpemp") != null) {
            return res;
        }
        // Fills hrpi_cmpemp from current data when no entry of the record supplied it.
        completeCmpEmp(res);
        return res;
    }

    /**
     * Follows the depemp boid to its current version, reads that version's cmpemp reference, loads
     * the current cmpemp by that boid, and stores boid and sourcevid as UNCHANGED. It returns
     * silently when either lookup finds nothing.
     */
    private void completeCmpEmp(Map<String, Map<String, Object>> res) {
        String selectField = "id, boid, cmpemp";
        // With no depemp in the row, the boid filter uses 0. The (long) cast unboxes the Long
        // stored by formatBoidVid.
        long depEmpId = res.get("hrpi_depemp") == null ? 0L : (long)res.get("hrpi_depemp").get("boid");
        QFilter boIdFilter = new QFilter("boid", QCP.equals, depEmpId);
        DynamicObject depEmpDyn = DepEmpRepository.getInstance()
                .queryOne(selectField, new QFilter[]{boIdFilter, RepositoryUtils.isCurrentVersion()});
        if (depEmpDyn == null) {
            return;
        }
        //主任职经历id
        long cmpEmpId = depEmpDyn.getLong("cmpemp.id");
        // The depemp's cmpemp id is matched against the cmpemp boid, not its row id.
        QFilter cmpBoIdFilter = new QFilter("boid", QCP.equals, cmpEmpId);
        String cmpEmpSelectField = "id, boid, sourcevid";
        DynamicObject cmpEmpDyn = CmpEmpRepository.getInstance()
                .queryOne(cmpEmpSelectField, new QFilter[]{cmpBoIdFilter, RepositoryUtils.isCurrentVersion()});
        if (cmpEmpDyn == null) {
            return;
        }
        // sourcevid serves as the vid here, and no flow type is set.
        res.put("hrpi_cmpemp", formatBoidVid(cmpEmpDyn.getLong("boid"), cmpEmpDyn.getLong("sourcevid"),
                ChgModeEnum.UNCHANGED.getChgMode(), ""));
    }

    /**
     * Takes the before boids of all changed depemp entries and loads their current versions. Each
     * version found becomes one row, built entity by entity through putPersonModel. A boid with no
     * current version yields no row.
     */
    private void formatMultipleOrg(List<DynamicObject> orgPersons,
                                   Map<String, List<DynamicObject>> map2Change,
                                   Map<String, List<DynamicObject>> mapUnchanged,
                                   List<Map<String, Map<String, Object>>> idList,
                                   String chgMode) {
        String selectFields = "id, cmpemp,boid, employee,person";
        List<Long> boids = orgPersons.stream().map(row -> row.getLong("idbefore")).collect(Collectors.toList());
        QFilter idFilter = new QFilter("boid", QCP.in, boids);
        DynamicObject[] dyns = DepEmpRepository.getInstance()
                .query(selectFields, new QFilter[]{idFilter, RepositoryUtils.isCurrentVersion()});
        Arrays.stream(dyns).forEach(dyn -> {
            Map<String, Map<String, Object>> res = new HashMap<>(8);
            long personId = dyn.getLong("person.id");
            // The change and unchanged groups hold only cmpemp and depemp, so the person and
            // employee calls add nothing here. addPersonAndEmployee fills them in later.
            putPersonModel(map2Change, mapUnchanged, "hrpi_person", personId, res, chgMode);
            long employeeId = dyn.getLong("employee.id");
            putPersonModel(map2Change, mapUnchanged, "hrpi_employee", employeeId, res, chgMode);
            long cmpEmpId = dyn.getLong("cmpemp.id");
            putPersonModel(map2Change, mapUnchanged, "hrpi_cmpemp", cmpEmpId, res, chgMode);
            long depEmpId = dyn.getLong("boid");
            putPersonModel(map2Change, mapUnchanged, "hrpi_depemp", depEmpId, res, chgMode);
            idList.add(res);
        });
    }

    /**
     * First looks for a changed entry whose idafter equals boid and uses its after ids with the
     * current mode. Otherwise it looks for an unchanged entry with that idafter, using idafter
     * with vidbefore and tagging it UNCHANGED. If neither exists, the entity stays out of the row.
     */
    private void putPersonModel(Map<String,
            List<DynamicObject>> map2Change,
            Map<String, List<DynamicObject>> mapUnchanged,
            String entityName,
            long boid,
            Map<String, Map<String, Object>> res,
            String chgMode) {
        List<DynamicObject> changeList = map2Change.get(entityName);
        if (changeList != null) {
            DynamicObject changeDyn = changeList.stream().filter(row -> row.getLong("idafter") == boid).findFirst().orElse(null);
            if (changeDyn != null) {
                String flowType = getFlowType(changeDyn, entityName);
                res.put(entityName, formatBoidVid(changeDyn.getLong("idafter"), changeDyn.getLong("vidafter"), chgMode, flowType));
                return;
            }
        }
        List<DynamicObject> unChangeList = mapUnchanged.get(entityName);
        if (unChangeList != null) {
            unChangeList.stream().filter(row -> row.getLong("idafter") == boid).findFirst().ifPresent(unchangedDyn -> {
                String flowType = getFlowType(unchangedDyn, entityName);
                res.put(entityName, formatBoidVid(unchangedDyn.getLong("idafter"), unchangedDyn.getLong("vidbefore"), ChgModeEnum.UNCHANGED.getChgMode(), flowType));
            });
        }
    }

    /**
     * Only depemp carries a flow type, and an empty one becomes FLOW_UNRELATED. Every other entity
     * gets an empty string, which formatBoidVid then leaves out.
     */
    private String getFlowType(DynamicObject dyn, String entityName) {
        if (HRStringUtils.equals(entityName, "hrpi_depemp")) {
            String flowType = dyn.getString("flowtype");
            return HRStringUtils.isEmpty(flowType) ? ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType() : flowType;
        }
        return "";
    }

    /**
     * Builds the per-entity value map. The flowtype key is present only for a non-empty flow type,
     * so it appears only on depemp maps.
     */
    private Map<String, Object> formatBoidVid(Long boid, Long vid, String chgMode, String flowType) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("boid", boid);
        map.put("vid", vid);
        map.put("chgmode", chgMode);
        if (HRStringUtils.isNotEmpty(flowType)) {
            map.put("flowtype", flowType);
        }
        return map;
    }

    /**
     * Reuses a record for the same bill and bill source that is still SUBMITTED or TO_EFFECT;
     * otherwise it creates a new empty record. Either way it marks the record CHANGED, rewrites
     * the header and entries, saves it, and writes its id back to bizInfo.
     */
    public static void addFileChangeRecord(PerChgBizInfo bizInfo){
        HRBaseServiceHelper fileChgRedHelper = new HRBaseServiceHelper("hpfs_chgrecord");
        QFilter billQFilter = new QFilter("bill", QCP.equals,bizInfo.getBillId());
        QFilter sourceQFilter = new QFilter("billsource",QCP.equals,bizInfo.getBillSource());
        QFilter statusFilter = new QFilter("datastatus",QCP.in, Arrays.asList(ChgRecordStatusEnum.SUBMITTED.getCode(), ChgRecordStatusEnum.TO_EFFECT.getCode()));
        DynamicObject fileChgRedDy = fileChgRedHelper.loadDynamicObject(new QFilter[]{billQFilter, sourceQFilter, statusFilter});
        if (fileChgRedDy == null) {
            fileChgRedDy = fileChgRedHelper.generateEmptyDynamicObject();
        }
        fileChgRedDy.set("event", bizInfo.getEventId());
        fileChgRedDy.set("chgrule", bizInfo.getRuleId());
        fileChgRedDy.set("chgaction", bizInfo.getActionId());
        fileChgRedDy.set("datastatus", ChgRecordStatusEnum.CHANGED.getCode());
        fileChgRedDy.set("bill", bizInfo.getBillId());
        fileChgRedDy.set("billsource", bizInfo.getBillSource());
        fileChgRedDy.set("effecttime", bizInfo.getBsed());
        fileChgRedDy.set("evententity", bizInfo.getEventEntity());
        fileChgRedDy.set("billno", bizInfo.getBillNo());
        // The category comes from the chgcategory of the rule's chgaction, so bizInfo must carry a
        // rule whose action is loaded.
        fileChgRedDy.set("chgcategory", bizInfo.getChgRule().getDynamicObject("chgaction").get("chgcategory"));

        DynamicObjectCollection collection = fileChgRedDy.getDynamicObjectCollection("entryentity");
        // formatCollection clears the entries first, so a reused record's old entries are replaced
        // rather than added to.
        formatCollection(bizInfo, collection);
        // System fields are set after all business fields and before the save, so the saved object
        // includes them.
        ParserUtil.setSysField(fileChgRedDy);
        fileChgRedHelper.saveOne(fileChgRedDy);
        // The id is read only after saveOne and handed back through bizInfo for callers that need
        // the record id.
        bizInfo.setChgrecordId(fileChgRedDy.getLong("id"));
    }

    /**
     * Each DTO under each entity name becomes one new entry row, filled by recordEntrySetValue.
     * Row order follows the iteration order of the map and its lists.
     */
    private static void formatCollection(PerChgBizInfo bizInfo, DynamicObjectCollection collection) {

        collection.clear();
        Map<String, List<ChgRecordEntryDto>> idsRecord = bizInfo.getIdsRecord();

        idsRecord.forEach((entityName, ids) -> {
            ids.forEach(row -> {
                DynamicObject dynNew = collection.addNew();
                ChgRecordEntryDto.recordEntrySetValue(dynNew, entityName, row);
            });
        });
    }

    /**
     * 获取调配转出人数
     * @param params 参数
     */
    public Map<String, Object> getFlowOutPersonCount(Map<String, Object> params) {
        // Narrows in three queries: assignment rows for the positions, then their flow-out change
        // entries, then the matching records, which are counted. Any empty step returns a
        // successful 0. startTime, endTime, positionId and a non-empty chgEventAndCategory list
        // are all required.
        LOGGER.info("ChgRecordService-->getFlowOutPersonCount,param:{}",params);
        Date startTime = (Date)params.get("startTime");
        Date endTime = (Date)params.get("endTime");
        List<Long> positionIdList = (List<Long>)params.get("positionId");
        List<Map<String, List<Long>>> chgEventAndCategoryList = (List<Map<String, List<Long>>>)params.get("chgEventAndCategory");
        //查询指定职位在时间范围内创建的、调配状态为2且未作废的人员任职经历
        QFilter positionIdListFilter = new QFilter("position", QCP.in, positionIdList);
        QFilter businessStatusFilter = new QFilter("businessstatus", QCP.equals, "2");
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.not_equals, "-2");
        QFilter createTimeFilter = (new QFilter("createtime", QCP.large_equals, startTime)).and(new QFilter("createtime", QCP.less_equals, endTime));
        DynamicObject[] empPosOrgRelDyArr = HRPI_EMPPOSORGREL_HELPER.query("id", new QFilter[]{positionIdListFilter, businessStatusFilter, dataStatusFilter, createTimeFilter});
        if (empPosOrgRelDyArr == null || empPosOrgRelDyArr.length == 0){
            return ChgApiDataReturnUtils.formatDataReturned(true, null, 0);
        }

        List<Long> empPosOrgRelIdList = Arrays.stream(empPosOrgRelDyArr).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        LOGGER.info("ChgRecordService-->getFlowOutPersonCount,empPosOrgRelIdList:{}",empPosOrgRelIdList);
        //在 变动记录明细 中把对应调配转出的人员任职经历的Id找出来
        QFilter idBeforeFilter = new QFilter("idbefore", QCP.in, empPosOrgRelIdList);
        QFilter chgEntityFilter = new QFilter("chgentity", QCP.equals, "hrpi_empposorgrel");
        QFilter flowTypeFilter = new QFilter("flowtype", QCP.equals, FlowTypeEnum.OUT.getValue());
        // Several entries can belong to one record, so recordIdList may hold duplicates. The in
        // filter below makes duplicates harmless to the count.
        DynamicObject[] recordEntryArr = CHG_RECORD_ENTRY_HELPER.query("chgrecord", new QFilter[]{idBeforeFilter, chgEntityFilter, flowTypeFilter});
        if (recordEntryArr == null || recordEntryArr.length == 0){
            return ChgApiDataReturnUtils.formatDataReturned(true, null, 0);
        }

        List<Long> recordIdList = Arrays.stream(recordEntryArr).map(dynamicObject -> dynamicObject.getLong("chgrecord.id")).collect(Collectors.toList());
        LOGGER.info("ChgRecordService-->getFlowOutPersonCount,recordIdList:{}",recordIdList);

        //根据查询到的 记录，先根据 变动记录id 去找 变动记录
        // 条件:
        // 事务状态是变动成功
        // 生效日期在入参的时间范围内
        // 对应的入参的 变动事件+变动类型
        QFilter recordIdListFilter = new QFilter("id", QCP.in, recordIdList);
        QFilter transactionStatusFilter = new QFilter("datastatus", QCP.equals, ChgRecordStatusEnum.CHANGED.getCode());
        QFilter dateFilter = new QFilter("effecttime", QCP.large_equals, startTime).and(new QFilter("effecttime", QCP.less_equals, endTime));
        //变动事件+变动类型 筛选条件
        QFilter eventAndCategoryQFilter = new QFilter("chgcategory.chgevent", QCP.equals, chgEventAndCategoryList.get(0).get("chgevent"));
        if (chgEventAndCategoryList.get(0).get("chgcategory") != null){
            eventAndCategoryQFilter.and(new QFilter("chgcategory", QCP.in, chgEventAndCategoryList.get(0).get("chgcategory")));
        }
        for (int i = 1; i < chgEventAndCategoryList.size(); i++) {
            QFilter qFilter = new QFilter("chgcategory.chgevent", QCP.equals, chgEventAndCategoryList.get(i).get("chgevent"));
            if (chgEventAndCategoryList.get(i).get("chgcategory") != null){
                qFilter.and(new QFilter("chgcategory", QCP.in, chgEventAndCategoryList.get(i).get("chgcategory")));
            }
            eventAndCategoryQFilter.or(qFilter);
        }
        LOGGER.info("ChgRecordService-->getFlowOutPersonCount,eventAndCategoryQFilter:{}",eventAndCategoryQFilter);
        //变动记录:hpfs_chgrecord 的数量就是调配转出的人数
        QFilter[] qFilterArr = new QFilter[]{recordIdListFilter, transactionStatusFilter, dateFilter, eventAndCategoryQFilter};
        // Counts matching hpfs_chgrecord rows; the existing comment above explains what the count
        // stands for.
        return ChgApiDataReturnUtils.formatDataReturned(true, null, CHG_RECORD_HELPER.count("hpfs_chgrecord",qFilterArr));
    }


    /**
     * 根据入参和所在业务实体 id，查询员工所有的变动事件记录
     *
     * @param params 入参
     */
    public Map<String, Object> getChgRecord(Map<String, Object> params) {
        // Pipeline: parse the params into a model, find entries of the sign's entity whose
        // idbefore is in signList, map each idbefore to its record ids, load the records that pass
        // the filters, resolve their events through the categories, then build per-sign results.
        // Business errors and other errors set different result states.
        LOGGER.info("ChgRecordService-->getChgRecord,param:{}", params);
        ResponseResult result = new ResponseResult();
        try {
            ChgRecordQueryModel chgRecordQueryModel = parseParams2ChgRecordQueryModel(params, result);
            QFilter filter = new QFilter("chgentity", QCP.equals, chgRecordQueryModel.getEntityNumber())
                    .and(new QFilter("idbefore", QCP.in, chgRecordQueryModel.getSignList()));
            HRBaseServiceHelper recordEntryHelper = new HRBaseServiceHelper("hpfs_chgrecordentry");
            DynamicObject[] recordEntry = recordEntryHelper.queryOriginalArray("chgrecord, idbefore", new QFilter[]{filter});
            if (recordEntry == null || recordEntry.length == 0) {
                LOGGER.info("ChgRecordService-->getChgRecord recordEntry is empty");
                // Early exits still return a success result with an empty data map.
                return JSON.parseObject(JSON.toJSONString(result.success(new HashMap<>())), Map.class);
            }
            // For example, entries (idbefore 5, record 10) and (idbefore 5, record 11) give {5:
            // [10, 11]}.
            Map<Long, List<Long>> idRecordMap = Arrays.stream(recordEntry).collect(Collectors.groupingBy(row -> row.getLong("idbefore")))
                    .entrySet()
                    .stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().stream().map(entry -> entry.getLong("chgrecord")).collect(Collectors.toList())));
            // Record ids are flattened and de-duplicated across signs, so a record shared by two
            // signs is loaded once.
            List<Long> recordIds = idRecordMap.values()
                    .stream()
                    .flatMap(Collection::stream)
                    .distinct()
                    .collect(Collectors.toList());
            HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("hpfs_chgrecord");
            QFilter recordQFilter = buildQueryChgRecordQFilter(recordIds, chgRecordQueryModel);
            DynamicObject[] records = recordHelper.loadDynamicObjectArray(new QFilter[]{recordQFilter});
            if (records == null || records.length == 0) {
                LOGGER.info("ChgRecordService-->getChgRecord record is empty");
                return JSON.parseObject(JSON.toJSONString(result.success(new HashMap<>())), Map.class);
            }
            List<Long> chgcategoryIds = Arrays.stream(records).map(record -> record.getLong("chgcategory.id"))
                    .distinct()
                    .collect(Collectors.toList());
            QFilter chgcategoryQFilter = new QFilter("id", QCP.in, chgcategoryIds);
            HRBaseServiceHelper categoryHelper = new HRBaseServiceHelper("hpfs_chgcategory");
            DynamicObject[] categoryArr = categoryHelper.loadDynamicObjectArray(new QFilter[]{chgcategoryQFilter});
            // Maps each category id to its chgevent object, which buildResult uses to fill
            // chgevent and chgeventName.
            Map<Long, DynamicObject> categoryEventMap = Arrays.stream(categoryArr)
                    .collect(Collectors.toMap(category -> category.getLong("id"), category -> category.getDynamicObject("chgevent")));
            QFilter recordFilter = new QFilter("chgrecord", QCP.in, recordIds);
            // Loads every entry of the matched records, not only those of the requested entity, so
            // buildResult can report other entities' before ids for each record.
            DynamicObject[] recordEntryDetail = recordEntryHelper.queryOriginalArray("chgrecord, idbefore,chgentity",
                    new QFilter[]{recordFilter});
            Map<Long, List<Map<String, Object>>> data = buildResult(chgRecordQueryModel.getSignList(), idRecordMap, records, recordEntryDetail, categoryEventMap);
            result.success(data);
        } catch (KDBizException bizException) {
            result.bizError(bizException.getMessage());
            LOGGER.error("ChgRecordService-->getChgRecord bizError, the result is {}",bizException.getMessage(),bizException);
        } catch (Exception exception) {
            result.serverError(exception.getMessage());
            LOGGER.error("ChgRecordService-->getChgRecord error, the result is",exception);
        }
        // The fastjson round trip turns the ResponseResult into a plain Map for the caller,
        // including after an error.
        return JSON.parseObject(JSON.toJSONString(result), Map.class);
    }

    /**
     * Converts params to JSON and then into the model; any parse failure becomes a KDBizException.
     * sign and signList must be present, and sign must map to an entity number, or a
     * KDBizException is thrown.
     */
    private ChgRecordQueryModel parseParams2ChgRecordQueryModel(Map<String, Object> params, ResponseResult result) throws KDBizException {
        ChgRecordQueryModel chgRecordQueryModel = new ChgRecordQueryModel();
       try {
           chgRecordQueryModel = SerializationUtils.fromJsonString(JSON.toJSONString(params), ChgRecordQueryModel.class);
       } catch (Exception ex) {
           LOGGER.error("parse params error",ex);
           throw new KDBizException("parse params error, please check param");
       }
        if (null == chgRecordQueryModel.getSign()) {
            throw new KDBizException("params sign is empty");
        }
        if (null == chgRecordQueryModel.getSignList()) {
            throw new KDBizException("params signList is empty");
        }
        chgRecordQueryModel.setEntityNumber(ChgSign2EntityNumberEnum.getEntityNumberBySign(chgRecordQueryModel.getSign()));
        if(HRObjectUtils.isEmpty(chgRecordQueryModel.getEntityNumber())){
            LOGGER.error("sign convert to entityNumber exception, the sign is {}",chgRecordQueryModel.getSign());
            throw new KDBizException("param sign convert to entityNumber exception");
        }
        return chgRecordQueryModel;
    }

    /**
     * Always filters by the record ids. A status list is optional. A given category is matched
     * exactly; otherwise records with category 0 are excluded. An event, when given, filters
     * through the category.
     */
    private QFilter buildQueryChgRecordQFilter(List<Long> recordIds, ChgRecordQueryModel chgRecordQueryModel) {
        QFilter recordQFilter = new QFilter("id", QCP.in, recordIds);
        if (!HRObjectUtils.isEmpty(chgRecordQueryModel.getStatus())) {
            recordQFilter.and(new QFilter("datastatus", QCP.in, chgRecordQueryModel.getStatus()));
        }
        if (null != chgRecordQueryModel.getChgcategory()) {
            recordQFilter.and(new QFilter("chgcategory", QCP.equals, chgRecordQueryModel.getChgcategory()));
        }else {
            //过滤掉无变动的
            recordQFilter.and(new QFilter("chgcategory", QCP.not_equals, 0));
        }
        if (null != chgRecordQueryModel.getChgevent()) {
            recordQFilter.and(new QFilter("chgcategory.chgevent", QCP.equals, chgRecordQueryModel.getChgevent()));
        }
        return recordQFilter;
    }

    /**
     * Returns one key per sign in signList, so duplicate signs make toMap throw. A sign with no
     * entries maps to an empty list. Record ids removed by the record filters are skipped.
     */
    private Map<Long, List<Map<String, Object>>> buildResult(List<Long> signList,
                                                             Map<Long, List<Long>> idRecordMap, DynamicObject[] records,
                                                             DynamicObject[] recordEntry,
                                                             Map<Long, DynamicObject> categoryEventMap) {
        Map<Long, DynamicObject> recordMap = Arrays.stream(records).collect(Collectors.toMap(record -> record.getLong("id"), Function.identity()));
        Map<Long, List<DynamicObject>> recordEntryMap = Arrays.stream(recordEntry).collect(Collectors.groupingBy(entry -> entry.getLong("chgrecord")));
        Map<Long, List<Map<String, Object>>> result = signList.stream().collect(Collectors.toMap(sign -> sign, sign -> {
            List<Long> recordIds = idRecordMap.get(sign);
            if (null == recordIds) {
                return new ArrayList<>();
            }
            return recordIds.stream().filter(id -> null != recordMap.get(id)).map(id -> {
                Map<String, Object> record = new HashMap<>();
                DynamicObject recordDy = recordMap.get(id);
                List<DynamicObject> recordEntryDy = recordEntryMap.get(id);
                DynamicObject chgCategory = recordDy.getDynamicObject("chgcategory");
                // Relies on every loaded record's category being in categoryEventMap, which is
                // built from these same records.
                DynamicObject chgEvent = categoryEventMap.get(chgCategory.getLong("id"));
                record.put("id", id);
                record.put("billNo", recordDy.getString("billno"));
                record.put("billId", recordDy.getLong("bill"));
                record.put("chgaction", recordDy.getLong("chgaction.id"));
                record.put("chgactionName", recordDy.getString("chgaction.name"));
                record.put("chgcategory", chgCategory.getLong("id"));
                record.put("chgcategoryName", chgCategory.getString("name"));
                record.put("chgevent", chgEvent.getLong("id"));
                record.put("chgeventName", chgEvent.getString("name"));
                record.put("status", recordDy.getString("datastatus"));
                // Each entry's entity number is mapped back to a sign key holding that entry's
                // idbefore. Entities without a sign are skipped, and several entries of one entity
                // leave the last one's value.
                recordEntryDy.stream().forEach(entry -> {
                    String signStr = ChgSign2EntityNumberEnum.getSignByEntityNumber(entry.getString("chgentity"));
                    if (!HRStringUtils.isEmpty(signStr)) {
                        record.put(signStr, entry.getLong("idbefore"));
                    }
                });
                return record;
            }).collect(Collectors.toList());
        }));
        return result;
    }
}
