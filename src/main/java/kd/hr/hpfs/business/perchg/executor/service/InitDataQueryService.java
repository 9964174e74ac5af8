/*
 * Builds query conditions for the initialization data of person-change bills and loads that data.
 * getAllBillTrueData merges the conditions of all bills into one entity → field → ids map, queries
 * each entity once through queryData, and then filters the shared rows back to each bill with
 * formatPredicate. formatQuery starts each bill from its data rows keyed by id, and
 * formatOldPersonData adds conditions on the old person, employee and related entities, choosing
 * fields by the tactic ids in the bill's change rule. Effect and discard-schedule operations skip
 * querying and map each bill id to null. quitAndUpdPerserLen separately recomputes service length
 * when a change is a quit.
 */
package kd.hr.hpfs.business.perchg.executor.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPerserlenHelper;
import kd.hr.hpfs.business.domain.repository.RepositoryUtils;
import kd.hr.hpfs.business.domain.repository.hspm.ErManFileRepository;
import kd.hr.hpfs.business.perchg.executor.model.enums.FindAllBusinessScheduleEnum;
import kd.hr.hpfs.business.perchg.executor.util.PerChgUtils;
import kd.hr.hpfs.business.perchg.parser.util.ParserUtil;
import kd.hr.hpfs.common.constants.ChgStrategyConstants;
import kd.hr.hpfs.common.constants.PerModelConstants;
import kd.hr.hpfs.common.perchg.PerChgBizOperateType;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.common.constants.ChgConstants;

/**
 * 初始化数据查询处理
 */
public class InitDataQueryService implements PerModelConstants, ChgConstants, ChgStrategyConstants {

    /**
     * 查询初始化实体并赋值数据
     *
     * @param bizInfoList 多个业务人变动产生的配置实体
     * @param operateType 按钮操作类型
     * @return 各个业务源单下各个汇聚实体下的内容
     */
    public Map<Long, Map<String, List<DynamicObject>>> getAllBillTrueData(List<PerChgBizInfo> bizInfoList, PerChgBizOperateType operateType) {
        Map<Long, Map<String, List<DynamicObject>>> trueData = new HashMap<>(bizInfoList.size());
        //生效、废弃排程操作不查询初始化数据
        if (PerChgBizOperateType.CHGOPERATION_EFFECT != operateType && PerChgBizOperateType.CHGOPERATION_DISCARDSCHEDULE != operateType) {
            // Field sets from different bills are unioned per entity, so each entity is loaded by
            // one query for the whole batch.
            Map<String, Map<String, Set<Long>>> querySourceEntity = new HashMap<>(8);
            for (PerChgBizInfo perChgBizInfo : bizInfoList) {
                Map<String, Map<String, Set<Long>>> queryMap = formatQuery(perChgBizInfo);
                queryMap.forEach((entityName, qryMap) -> qryMap.forEach((field, val) -> querySourceEntity.computeIfAbsent(entityName,
                        map -> new HashMap<>()).computeIfAbsent(field, set -> new HashSet<>()).addAll(val)));
            }
            Map<String, List<DynamicObject>> allData = queryData(querySourceEntity);
            for (PerChgBizInfo perChgBizInfo : bizInfoList) {
                Long billId = perChgBizInfo.getBillId();
                Map<String, List<DynamicObject>> billData = trueData.computeIfAbsent(billId, map -> new HashMap<>());
                // The conditions are rebuilt here instead of kept from the first loop, which
                // repeats the archive lookup done in queryLaborRelRecord.
                Map<String, Map<String, Set<Long>>> queryMap = formatQuery(perChgBizInfo);
                queryMap.forEach((entityName, query) -> {
                    List<DynamicObject> entityData = billData.computeIfAbsent(entityName, list -> new ArrayList<>());
                    // Each entity of this bill's query was also put into the merged query, so the
                    // shared list is narrowed to the rows matching this bill's own conditions.
                    entityData.addAll(allData.get(entityName).stream().filter(formatPredicate(query)).collect(Collectors.toList()));
                });
            }
        } else {
            // A null value means no data was loaded, which is different from an empty map.
            bizInfoList.forEach(bizInfo -> {
                trueData.put(bizInfo.getBillId(),null);
            });
        }
        return trueData;
    }

    /**
     * Conditions inside one entity are ANDed, as in the query: a row is kept only if every field's
     * value is in that field's set. For example, with id in {5} and boid in {9}, a row with id 7 and
     * boid 9 is not kept.
     */
    private Predicate<DynamicObject> formatPredicate(Map<String, Set<Long>> query) {
        return row -> {
            for (Map.Entry<String, Set<Long>> entry : query.entrySet()) {
                if (!entry.getValue().contains(row.getLong(entry.getKey()))) {
                    return false;
                }
            }
            return true;
        };
    }

    /**
     * Each data-row entity starts with an "id" condition, and duplicate ids collapse in the set.
     * For example, dataRow {"hrpi_person": [1, 1, 2]} gives {"hrpi_person": {"id": {1, 2}}}; if
     * the old person id is 7, formatOldPersonData then adds "boid": {7}, and a row must match
     * both.
     */
    public Map<String, Map<String, Set<Long>>> formatQuery(PerChgBizInfo perChgBizInfo) {
        Map<String, List<Long>> dataRow = perChgBizInfo.getDataRow();
        Map<String, Map<String, Set<Long>>> entryQuery = dataRow.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> {
            Map<String, Set<Long>> queryFieldAndValue = new HashMap<>(1);
            queryFieldAndValue.put("id", new HashSet<>(entry.getValue()));
            return queryFieldAndValue;
        }));
        formatOldPersonData(perChgBizInfo, entryQuery);
        return entryQuery;
    }

    //补充原人员相关实体的查询条件
    public void formatOldPersonData(PerChgBizInfo perChgBizInfo, Map<String, Map<String, Set<Long>>> querySourceEntity) {

        DynamicObject chgRule = perChgBizInfo.getChgRule();
        // Tactic ids come from the rule's customentryentity rows and decide below which field keys
        // each related entity.
        Set<Long> tacticIds = chgRule.getDynamicObjectCollection("customentryentity").stream().map(row -> row.getLong("chgtactic.id")).collect(Collectors.toSet());
        // An id that is null or 0 counts as absent and adds no condition.
        if (perChgBizInfo.getOldPersonId() != null && perChgBizInfo.getOldPersonId() != 0L) {
            querySourceEntity.computeIfAbsent("hrpi_person", map -> new HashMap<>(1)).computeIfAbsent("boid", set -> new HashSet<>()).add(perChgBizInfo.getOldPersonId());
        }

        if (perChgBizInfo.getOldEmployeeId() != null && perChgBizInfo.getOldEmployeeId() != 0L) {
            querySourceEntity.computeIfAbsent("hrpi_employee", map -> new HashMap<>(1)).computeIfAbsent("boid", set -> new HashSet<>()).add(perChgBizInfo.getOldEmployeeId());
            querySourceEntity.computeIfAbsent("hrpi_empentrel", map -> new HashMap<>(1)).computeIfAbsent("employee_id", set -> new HashSet<>()).add(perChgBizInfo.getOldEmployeeId());
        }
        // These helpers only add to the same map; conditions on one entity are ANDed at query
        // time, so a second field added to an entity narrows its rows.
        queryCmpEmp(tacticIds, perChgBizInfo, querySourceEntity);
        queryDepEmp(tacticIds, perChgBizInfo, querySourceEntity);
        queryErmanFile(tacticIds, perChgBizInfo, querySourceEntity);
        queryLaborRelRecord(tacticIds, perChgBizInfo, querySourceEntity);
        queryPersonLeng(tacticIds, perChgBizInfo, querySourceEntity);
        queryBusinessScheduleAll(tacticIds, perChgBizInfo, querySourceEntity);
    }

    private void queryPersonLeng(Set<Long> tacticIds, PerChgBizInfo perChgBizInfo, Map<String, Map<String, Set<Long>>> querySourceEntity) {
        // For a reemployment, service-length rows of the old employee are requested so they can be
        // updated; the id is added without the null or 0 check used elsewhere.
        if (PerChgUtils.isReemployment(perChgBizInfo)) {
            querySourceEntity.computeIfAbsent("hrpi_perserlen", map -> new HashMap<>(1)).computeIfAbsent("employee_id", set -> new HashSet<>())
                    .add(perChgBizInfo.getOldEmployeeId());//复职要更新连续年月
        }
    }

    private void queryCmpEmp(Set<Long> tacticIds, PerChgBizInfo perChgBizInfo, Map<String, Map<String, Set<Long>>> querySourceEntity) {
        // With tactic 1100 both entities are keyed by the old employee id; otherwise by the old
        // cmpemp id, through boid and cmpemp_id. The return keeps the two branches exclusive.
        if (tacticIds.contains(1100L)) {
            if (perChgBizInfo.getOldEmployeeId() != null && perChgBizInfo.getOldEmployeeId() != 0L) {
                querySourceEntity.computeIfAbsent("hrpi_cmpemp", map -> new HashMap<>(1)).computeIfAbsent("employee_id", set -> new HashSet<>())
                        .add(perChgBizInfo.getOldEmployeeId());
                querySourceEntity.computeIfAbsent("hrpi_managingscope", map -> new HashMap<>(1)).computeIfAbsent("employee_id", set -> new HashSet<>())
                        .add(perChgBizInfo.getOldEmployeeId());
            }
            return;
        }
        if (perChgBizInfo.getOldComempId() != null && perChgBizInfo.getOldComempId() != 0L) {
            querySourceEntity.computeIfAbsent("hrpi_cmpemp", map -> new HashMap<>(1)).computeIfAbsent("boid", set -> new HashSet<>()).add(perChgBizInfo.getOldComempId());
            querySourceEntity.computeIfAbsent("hrpi_managingscope", map -> new HashMap<>(1)).computeIfAbsent("cmpemp_id", set -> new HashSet<>()).add(perChgBizInfo.getOldComempId());
        }
    }

    private void queryDepEmp(Set<Long> tacticIds, PerChgBizInfo perChgBizInfo, Map<String, Map<String, Set<Long>>> querySourceEntity) {
        // With tactic 1130 the three entities are keyed by the old employee id; otherwise the old
        // depemp id is used, as boid on hrpi_depemp and depemp_id on the other two.
        if (tacticIds.contains(1130L)) {
            if (perChgBizInfo.getOldEmployeeId() != null && perChgBizInfo.getOldEmployeeId() != 0L) {
                querySourceEntity.computeIfAbsent("hrpi_depemp", map -> new HashMap<>(1)).computeIfAbsent("employee_id", set -> new HashSet<>())
                        .add(perChgBizInfo.getOldEmployeeId());
                querySourceEntity.computeIfAbsent("hrpi_empposorgrel", map -> new HashMap<>(1)).computeIfAbsent("employee_id", set -> new HashSet<>())
                        .add(perChgBizInfo.getOldEmployeeId());
                querySourceEntity.computeIfAbsent("hrpi_emporgrelall", map -> new HashMap<>(1)).computeIfAbsent("employee_id", set -> new HashSet<>())
                        .add(perChgBizInfo.getOldEmployeeId());
            }
            return;
        }
        if (perChgBizInfo.getOldDepempId() != null && perChgBizInfo.getOldDepempId() != 0L) {
            querySourceEntity.computeIfAbsent("hrpi_depemp", map -> new HashMap<>(1)).computeIfAbsent("boid", set -> new HashSet<>())
                    .add(perChgBizInfo.getOldDepempId());
            querySourceEntity.computeIfAbsent("hrpi_empposorgrel", map -> new HashMap<>(1)).computeIfAbsent("depemp_id", set -> new HashSet<>())
                    .add(perChgBizInfo.getOldDepempId());
            querySourceEntity.computeIfAbsent("hrpi_emporgrelall", map -> new HashMap<>(1)).computeIfAbsent("depemp_id", set -> new HashSet<>())
                    .add(perChgBizInfo.getOldDepempId());
        }
    }

    private void queryErmanFile(Set<Long> tacticIds, PerChgBizInfo perChgBizInfo, Map<String, Map<String, Set<Long>>> querySourceEntity) {
        // With tactic 1140 the archive is found by the old employee id, otherwise by the old
        // archive id as boid.
        if (tacticIds.contains(1140L)) {
            if (perChgBizInfo.getOldEmployeeId() != null && perChgBizInfo.getOldEmployeeId() != 0L) {
                querySourceEntity.computeIfAbsent("hspm_ermanfile", map -> new HashMap<>(1)).computeIfAbsent("employee_id", set -> new HashSet<>())
                        .add(perChgBizInfo.getOldEmployeeId());
            }
            return;
        }
        if (perChgBizInfo.getOldErfileId() != null && perChgBizInfo.getOldErfileId() != 0L) {
            querySourceEntity.computeIfAbsent("hspm_ermanfile", map -> new HashMap<>(1)).computeIfAbsent("boid", set -> new HashSet<>())
                    .add(perChgBizInfo.getOldErfileId());
        }
    }

    /**
     * Under tactic 1290 the archive's org is read and both employee_id and org_id are added, so
     * with employee 3 and org 40 only rows with employee 3 in org 40 match. Tactic 1300 adds only
     * employee_id; when both tactics are present the org condition still applies.
     */
    private void queryLaborRelRecord(Set<Long> tacticIds, PerChgBizInfo perChgBizInfo, Map<String, Map<String, Set<Long>>> querySourceEntity) {
        Long employeeId = perChgBizInfo.getOldEmployeeId();
        Long erManFileId = perChgBizInfo.getOldErfileId();
        // 按员工及档案所属组织查询劳动关系记录
        if (tacticIds.contains(1290L) && erManFileId != null) {
            String selectFields = "id, org";
            DynamicObject dyn = ErManFileRepository.getInstance().queryOriginOne(selectFields, erManFileId);
            // 档案不存在时无所属组织，不按组织查询
            if (dyn != null) {
                querySourceEntity.computeIfAbsent("hrpi_laborrelrecord", map -> new HashMap<>(1)).computeIfAbsent("employee_id", set -> new HashSet<>())
                        .add(employeeId);
                querySourceEntity.computeIfAbsent("hrpi_laborrelrecord", map -> new HashMap<>(1)).computeIfAbsent("org_id", set -> new HashSet<>())
                        .add(dyn.getLong("org"));
            }
        }
        // 按员工查询劳动关系记录
        if (tacticIds.contains(1300L)) {
            querySourceEntity.computeIfAbsent("hrpi_laborrelrecord", map -> new HashMap<>(1)).computeIfAbsent("employee_id", set -> new HashSet<>())
                    .add(employeeId);
        }
    }

    /**
     * For each schedule enum value whose tactic id appears in the rule, its entity gets an
     * employee_id condition with the old employee id.
     */
    private void queryBusinessScheduleAll(Set<Long> tacticIds, PerChgBizInfo perChgBizInfo, Map<String, Map<String, Set<Long>>> querySourceEntity) {
        Long employeeId = perChgBizInfo.getOldEmployeeId();
        Arrays.stream(FindAllBusinessScheduleEnum.values())
                .filter(findAllBusinessScheduleEnum -> tacticIds.contains(findAllBusinessScheduleEnum.getTacticId())).forEach(
                        findAllBusinessScheduleEnum -> queryBusinessScheduleAll(querySourceEntity, findAllBusinessScheduleEnum.getEntityName(), employeeId)
                );
    }

    private void queryBusinessScheduleAll(Map<String, Map<String, Set<Long>>> querySourceEntity, String entityName, Long employeeId) {
        querySourceEntity.computeIfAbsent(entityName, map -> new HashMap<>(1)).computeIfAbsent("employee_id", set -> new HashSet<>()).add(employeeId);
    }

    /**
     * Runs one load per entity, combining its field conditions into "in" filters, and returns
     * entity → rows.
     */
    public Map<String, List<DynamicObject>> queryData(Map<String, Map<String, Set<Long>>> querySourceEntity) {
        Map<String, List<DynamicObject>> allData = new HashMap<>(querySourceEntity.size());
        querySourceEntity.forEach((key, value) -> {
            // An entity without conditions maps to an empty list and is not queried, which avoids
            // loading a whole table.
            if (value == null || value.size() == 0) {
                allData.put(key, new ArrayList<>());
                return;
            }
            List<QFilter> qFilters = new ArrayList<>();
            // Conditions on one entity are ANDed, as in the in-memory predicate. Each set is passed
            // to an "in" filter.
            value.forEach((field, valSet) -> qFilters.add(new QFilter(field, "in", valSet)));
            DynamicObject[] result = new HRBaseServiceHelper(key).loadDynamicObjectArray(qFilters.toArray(new QFilter[0]));
            List<DynamicObject> entityData = allData.computeIfAbsent(key, list -> new ArrayList<>());
            // Only rows accepted by ParserUtil.filterEffectFromOrigin are kept.
            entityData.addAll(Arrays.stream(result).filter(ParserUtil::filterEffectFromOrigin).collect(Collectors.toList()));
        });
        return allData;
    }

    /**
     * 离职时更新连续年月
     */
    public void quitAndUpdPerserLen(PerChgBizInfo perChgBizInfo) {
        // Only quit changes with an old employee id that is not null or 0 are handled; if no rows
        // match, nothing is saved.
        if (PerChgUtils.isQuit(perChgBizInfo)) {
            Long employeeId = perChgBizInfo.getOldEmployeeId();
            Long personId = perChgBizInfo.getOldPersonId();
            if (employeeId != null && employeeId != 0L) {
                // Rows are limited to those matching RepositoryUtils.isDataStatus() for the old
                // employee.
                QFilter filter = RepositoryUtils.isDataStatus().and("employee.id", "=", employeeId);
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_perserlen");
                DynamicObject[] perserDys = serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
                if (perserDys != null && perserDys.length > 0) {
                    for (DynamicObject perserDy : perserDys) {
                        Date joinDate = perserDy.getDate("joincomdate");
                        BigDecimal adjustcomtime = perserDy.getBigDecimal("adjustcomtime");
                        // comsercount is recomputed from the row's join date and adjustment time
                        // together with the old person id, then all rows are saved in one update
                        // call.
                        BigDecimal comserCount = HRPerserlenHelper.calcComsercount(joinDate, adjustcomtime, personId);
                        perserDy.set("comsercount", comserCount);
                    }
                    serviceHelper.update(perserDys);
                }
            }
        }
    }
}
