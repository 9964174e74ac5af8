// Stand-in for the HRPI generic person-data service: validates history rows and saves them into the
// in-memory store following the HR history model. A business object B has one current row (id B,
// iscurrentversion true, datastatus "1", sourcevid = the version row holding its current data) and
// version rows (own id, boid B, iscurrentversion false). Every save is recorded per event id in
// HisEventBook.
package kd.hrmp.hrpi.business.domian.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.domian.service.IPersonGenericService;

public class PersonGenericServiceImpl implements IPersonGenericService {

    /**
     * param: {caller, data: [{hisDyns: rows}]}. Answers {success: true} or {success: false, errInfos:
     * [{entityNumber, errorDatas: [{id, errMsg}]}]}.
     */
    @Override
    public Map<String, Object> validate(Map<String, Object> param) {
        Map<String, List<Map<String, Object>>> errors = check(rows(param), new HashSet<>());
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", errors.isEmpty());
        if (!errors.isEmpty()) {
            result.put("errInfos", errInfos(errors));
        }
        return result;
    }

    /**
     * param: {caller, eventId, mustAllSuccess, data: [{hisDyns: rows}]}. A row with boid 0 makes a
     * new business object, a row with the boid of an existing one a new version of it. With
     * mustAllSuccess nothing is saved when a row fails. Answers {success, errInfos, data:
     * [{success, errorMessage, data: {versionChangeRespDataList: [{entitynumber,
     * newDynamicObjects}]}}]}, listing per entity the saved current rows and new version rows.
     */
    @Override
    public Map<String, Object> saveBatch(Map<String, Object> param) {
        List<DynamicObject> rows = rows(param);
        Set<DynamicObject> failedRows = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<String, List<Map<String, Object>>> errors = check(rows, failedRows);
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", errors.isEmpty());
        result.put("errInfos", errInfos(errors));
        if (!errors.isEmpty() && Boolean.TRUE.equals(param.get("mustAllSuccess"))) {
            return result;
        }
        long eventId = param.get("eventId") == null ? 0L : Long.parseLong(param.get("eventId").toString());
        Map<String, List<DynamicObject>> saved = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            String entity = row.getDataEntityType().getName();
            if (!failedRows.contains(row)) {
                saved.computeIfAbsent(entity, key -> new ArrayList<>()).addAll(save(row, eventId));
            }
        }
        List<Map<String, Object>> versionChanges = new ArrayList<>();
        saved.forEach((entity, dyns) -> {
            Map<String, Object> versionChange = new HashMap<>(4);
            versionChange.put("entitynumber", entity);
            versionChange.put("newDynamicObjects", dyns.toArray(new DynamicObject[0]));
            versionChanges.add(versionChange);
        });
        Map<String, Object> batchData = new HashMap<>(2);
        batchData.put("versionChangeRespDataList", versionChanges);
        Map<String, Object> batch = new HashMap<>(4);
        batch.put("success", errors.isEmpty());
        batch.put("errorMessage", null);
        batch.put("data", batchData);
        List<Map<String, Object>> data = new ArrayList<>(1);
        data.add(batch);
        result.put("data", data);
        return result;
    }

    /** Saves one row; answers the saved current row and the new version row. */
    private List<DynamicObject> save(DynamicObject row, long eventId) {
        String entity = row.getDataEntityType().getName();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        long boid = row.getLong("boid");
        long rowId = row.getLong("id");
        DynamicObject previous = null;
        long snapshotVid = 0L;
        if (boid == 0L) {
            boid = rowId != 0L ? rowId : newId(entity);
        } else {
            previous = helper.loadSingle(boid);
            long oldVid = previous.getLong("sourcevid");
            if (oldVid == 0L || helper.loadSingle(oldVid) == null) {
                // the previous data is kept as a version row
                DynamicObject snapshot = DataStore.copy(previous);
                snapshotVid = oldVid != 0L ? oldVid : newId(entity);
                markVersion(snapshot, snapshotVid, boid);
                helper.saveOne(snapshot);
            }
        }
        long vid = rowId != 0L && rowId != boid && helper.loadSingle(rowId) == null ? rowId : newId(entity);
        DynamicObject version = DataStore.copy(row);
        markVersion(version, vid, boid);
        DynamicObject current = DataStore.copy(row);
        current.set("id", boid);
        current.set("boid", boid);
        setIfPresent(current, "iscurrentversion", Boolean.TRUE);
        setIfPresent(current, "sourcevid", vid);
        if (current.containsProperty("datastatus") && current.getString("datastatus").isEmpty()) {
            current.set("datastatus", "1");
        }
        // a new employee is its own original employee (mid)
        if ("hrpi_employee".equals(entity) && previous == null && current.getLong("mid") == 0L) {
            current.set("mid", boid);
            version.set("mid", boid);
        }
        helper.saveOne(version);
        helper.saveOne(current);
        if (eventId != 0L) {
            HisEventBook.record(eventId, new HisEventBook.Change(entity, boid, previous == null, vid, snapshotVid, previous));
        }
        List<DynamicObject> saved = new ArrayList<>(2);
        saved.add(current);
        saved.add(version);
        return saved;
    }

    private static void markVersion(DynamicObject version, long vid, long boid) {
        version.set("id", vid);
        version.set("boid", boid);
        setIfPresent(version, "iscurrentversion", Boolean.FALSE);
        setIfPresent(version, "sourcevid", vid);
        if (version.containsProperty("datastatus") && version.getString("datastatus").isEmpty()) {
            version.set("datastatus", "1");
        }
    }

    private static void setIfPresent(DynamicObject row, String property, Object value) {
        if (row.containsProperty(property)) {
            row.set(property, value);
        }
    }

    private static long newId(String entity) {
        return ORM.create().genLongId(entity);
    }

    /** The rows of data[*].hisDyns, in order. */
    @SuppressWarnings("unchecked")
    private static List<DynamicObject> rows(Map<String, Object> param) {
        List<DynamicObject> rows = new ArrayList<>();
        Object data = param.get("data");
        if (data instanceof Collection) {
            for (Object group : (Collection<?>) data) {
                Object hisDyns = ((Map<String, Object>) group).get("hisDyns");
                if (hisDyns instanceof Collection) {
                    rows.addAll((Collection<DynamicObject>) hisDyns);
                }
            }
        }
        return rows;
    }

    /** Error rows {id, errMsg} per entity: unknown (non-history) entity, or a missing business object. */
    private static Map<String, List<Map<String, Object>>> check(List<DynamicObject> rows, Set<DynamicObject> failedRows) {
        Map<String, List<Map<String, Object>>> errors = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            String entity = row.getDataEntityType().getName();
            String errMsg = null;
            if (!DataStore.hasEntity(entity) || !row.containsProperty("boid")) {
                errMsg = "entity " + entity + " is not a known history entity";
            } else if (row.getLong("boid") != 0L) {
                DynamicObject current = new HRBaseServiceHelper(entity).loadSingle(row.getLong("boid"));
                if (current == null || current.containsProperty("iscurrentversion") && !current.getBoolean("iscurrentversion")) {
                    errMsg = "business object " + row.getLong("boid") + " of " + entity + " does not exist";
                }
            }
            if (errMsg != null) {
                Map<String, Object> errorData = new HashMap<>(4);
                errorData.put("id", row.getLong("id"));
                errorData.put("errMsg", errMsg);
                errors.computeIfAbsent(entity, key -> new ArrayList<>()).add(errorData);
                failedRows.add(row);
            }
        }
        return errors;
    }

    private static List<Map<String, Object>> errInfos(Map<String, List<Map<String, Object>>> errors) {
        List<Map<String, Object>> errInfos = new ArrayList<>();
        errors.forEach((entity, errorDatas) -> {
            Map<String, Object> errInfo = new HashMap<>(4);
            errInfo.put("entityNumber", entity);
            errInfo.put("errorDatas", errorDatas);
            errInfos.add(errInfo);
        });
        return errInfos;
    }
}
