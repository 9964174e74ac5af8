// Stand-in for the HAOS administrative-organisation structure query (called through
// HRMServiceHelper): reads the organisation history rows (haos_adminorghis) of the in-memory store.
package kd.hr.hbp.business.servicehelper.mservice;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HAOSBatchAdminOrgStructQueryService {

    private static final HRBaseServiceHelper ORG_HIS_HELPER = new HRBaseServiceHelper("haos_adminorghis");

    /**
     * args[0]: List of organisation ids (boids), args[1]: the date, args[2]: Boolean (not used
     * here). Answers, per organisation with a version valid on that date (bsed <= date <= bsled, an
     * empty bsled being open), {id: the version id, adminorgstructvid, longnumber}, keyed by the
     * organisation id as a string.
     */
    @SuppressWarnings("unchecked")
    public static Object adminOrgStructQuery(Object[] args) {
        List<Long> orgIds = (List<Long>) args[0];
        Date date = args.length > 1 ? (Date) args[1] : null;
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject row : ORG_HIS_HELPER.query("", new QFilter[]{new QFilter("boid", "in", orgIds)})) {
            Date bsed = row.getDate("bsed");
            Date bsled = row.getDate("bsled");
            if (date != null && (bsed != null && bsed.after(date) || bsled != null && bsled.before(date))) {
                continue;
            }
            Map<String, Object> info = new HashMap<>(4);
            info.put("id", row.getLong("id"));
            info.put("adminorgstructvid", row.getLong("adminorgstructvid"));
            info.put("longnumber", row.getString("longnumber"));
            result.put(String.valueOf(row.getLong("boid")), info);
        }
        return result;
    }
}
