// Stand-in for the HBPM standard-position service (called through HRMServiceHelper): disables and
// enables the position rows (hbpm_position) of the in-memory store.
package kd.hr.hbp.business.servicehelper.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class StandardPositionService {

    private static final HRBaseServiceHelper POSITION_HELPER = new HRBaseServiceHelper("hbpm_position");

    /** args[0]: List of {position}. Sets enable "0" on those positions. */
    public static Object disableDarkPosition(Object[] args) {
        return setEnable(args, "0");
    }

    /** args[0]: List of {position}. Sets enable "1" on those positions. */
    public static Object enableDarkPosition(Object[] args) {
        return setEnable(args, "1");
    }

    @SuppressWarnings("unchecked")
    private static Object setEnable(Object[] args, String enable) {
        List<Object> positionIds = new ArrayList<>();
        for (Map<String, Object> param : (List<Map<String, Object>>) args[0]) {
            positionIds.add(param.get("position"));
        }
        DynamicObject[] positions = POSITION_HELPER.query("", new QFilter[]{new QFilter("id", "in", positionIds)});
        List<Long> ids = new ArrayList<>();
        for (DynamicObject position : positions) {
            position.set("enable", enable);
            ids.add(position.getLong("id"));
        }
        POSITION_HELPER.update(positions);
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", ids);
        return result;
    }
}
