// Stand-in for the HRPI charge-person service (called through HRMServiceHelper): charge-person rows
// (hrpi_chargeperson) in the in-memory store, one per person in charge of an organisation from a
// start date, ended by setting their end date.
package kd.hr.hbp.business.servicehelper.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRPIChargeService {

    private static final HRBaseServiceHelper CHARGE_HELPER = new HRBaseServiceHelper("hrpi_chargeperson");

    /**
     * args[0]: List of {operatetype "0" add / "1" end, person, depemp, adminorg, effdt, changesource}.
     * "0" adds an open row for the assignment (depemp) and organisation unless one is open already;
     * "1" ends the open rows of the assignment (and organisation, when given) on effdt.
     */
    @SuppressWarnings("unchecked")
    public static Object setChargePerson(Object[] args) {
        List<Map<String, Object>> params = (List<Map<String, Object>>) args[0];
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> param : params) {
            long depemp = DataStore.toLong(param.get("depemp"));
            long adminorg = DataStore.toLong(param.get("adminorg"));
            Date effdt = (Date) param.get("effdt");
            List<DynamicObject> open = openRows(depemp, adminorg);
            if ("0".equals(param.get("operatetype"))) {
                if (!open.isEmpty()) {
                    continue;
                }
                DynamicObject row = CHARGE_HELPER.generateEmptyDynamicObject();
                row.set("person", DataStore.toLong(param.get("person")));
                row.set("depemp", depemp);
                row.set("adminorg", adminorg);
                row.set("startdate", effdt);
                row.set("changesource", DataStore.toLong(param.get("changesource")));
                CHARGE_HELPER.saveOne(row);
                ids.add(row.getLong("id"));
            } else {
                for (DynamicObject row : open) {
                    row.set("enddate", effdt);
                    CHARGE_HELPER.updateDataOne(row);
                    ids.add(row.getLong("id"));
                }
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("message", "");
        result.put("data", ids);
        return result;
    }

    /**
     * args[0]: List of person ids, args[1]: the date. Answers, per person holding a charge on that
     * date, the rows as {id, person, chargeperson (the assignment id), adminorg, startdate, enddate,
     * changesource}.
     */
    @SuppressWarnings("unchecked")
    public static Object queryChargeByPersonId(Object[] args) {
        List<Long> personIds = (List<Long>) args[0];
        Date date = (Date) args[1];
        Map<Long, List<Map<String, Object>>> result = new LinkedHashMap<>();
        DynamicObject[] rows = CHARGE_HELPER.query("", new QFilter[]{new QFilter("person", "in", personIds)});
        for (DynamicObject row : rows) {
            Date start = row.getDate("startdate");
            Date end = row.getDate("enddate");
            if (date != null && (start != null && start.after(date) || end != null && end.before(date))) {
                continue;
            }
            Map<String, Object> charge = new HashMap<>(8);
            charge.put("id", row.getLong("id"));
            charge.put("person", row.getLong("person_id"));
            charge.put("chargeperson", row.getLong("depemp_id"));
            charge.put("adminorg", row.getLong("adminorg_id"));
            charge.put("startdate", start);
            charge.put("enddate", end);
            charge.put("changesource", row.getLong("changesource"));
            result.computeIfAbsent(row.getLong("person_id"), key -> new ArrayList<>()).add(charge);
        }
        return result;
    }

    private static List<DynamicObject> openRows(long depemp, long adminorg) {
        QFilter filter = new QFilter("depemp", "=", depemp).and("enddate", "is null", null);
        if (adminorg != 0L) {
            filter.and("adminorg", "=", adminorg);
        }
        return Arrays.asList(CHARGE_HELPER.query("", new QFilter[]{filter}));
    }
}
