// Stand-in for the HRPI person service (called through HRMServiceHelper): keeps one platform user
// row (hrpi_sysuser) per person in the in-memory store, written or updated by sync type.
package kd.hr.hbp.business.servicehelper.mservice;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * syncPersonToSysUer fills a missing number or name from the person row. sync then uses the sync
 * type to decide whether to create, enable, disable, keep or delete the hrpi_sysuser row found by
 * person, and writes the number, name, employee, sync type and time onto it; "back_join" deletes
 * the row and writes nothing. Errors are collected by number, and success is true only when there
 * are none.
 */
public class HRPIPersonService {

    private static final HRBaseServiceHelper USER_HELPER = new HRBaseServiceHelper("hrpi_sysuser");

    private static final HRBaseServiceHelper PERSON_HELPER = new HRBaseServiceHelper("hrpi_person");

    /**
     * args[0]: List of {personid, number, name, synctype[, employeeid][, oldpersonid]}. A number
     * left empty is taken from the person row. Answers {success, message, data: {number: error}};
     * a person without a number, or an unknown sync type, fails that person only.
     */
    @SuppressWarnings("unchecked")
    public static Object syncPersonToSysUer(Object[] args) {
        List<Map<String, Object>> users = (List<Map<String, Object>>) args[0];
        Map<String, String> errors = new LinkedHashMap<>();
        for (Map<String, Object> user : users) {
            long personId = DataStore.toLong(user.get("personid"));
            String number = user.get("number") == null ? "" : user.get("number").toString();
            String name = user.get("name") == null ? "" : user.get("name").toString();
            DynamicObject person = personId == 0L ? null : PERSON_HELPER.loadSingle(personId);
            if (number.isEmpty() && person != null) {
                number = person.getString("number");
            }
            if (name.isEmpty() && person != null) {
                name = person.getString("name");
            }
            String error = sync(personId, number, name, String.valueOf(user.get("synctype")), DataStore.toLong(user.get("employeeid")));
            if (error != null) {
                errors.put(number, error);
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", errors.isEmpty());
        result.put("message", errors.isEmpty() ? "" : String.join(";", errors.values()));
        result.put("data", errors);
        return result;
    }

    private static String sync(long personId, String number, String name, String syncType, long employeeId) {
        if (personId == 0L) {
            return "personid is empty";
        }
        if (number == null || number.isEmpty()) {
            return "person " + personId + " has no number";
        }
        DynamicObject user = USER_HELPER.loadDynamicObject(new QFilter("person", "=", personId));
        switch (syncType) {
            case "join":
            case "useraddnew":
            case "back_quit":
            case "enble_bos_user":
                user = user == null ? newUser(personId) : user;
                user.set("enable", true);
                break;
            case "quit":
            case "userdisable":
            case "personuserreldisable":
            case "disble_bos_user":
                if (user == null) {
                    return "person " + personId + " has no user";
                }
                user.set("enable", false);
                break;
            case "transfer":
            case "parttime":
            case "parttimeend":
            case "userupdate":
            case "disableupdate":
            case "back_update":
                if (user == null) {
                    user = newUser(personId);
                    user.set("enable", !"disableupdate".equals(syncType));
                }
                break;
            case "back_join":
                if (user != null) {
                    USER_HELPER.deleteByFilter(new QFilter[]{new QFilter("id", "=", user.getLong("id"))});
                }
                return null;
            default:
                return "unknown sync type " + syncType;
        }
        user.set("number", number);
        user.set("name", name);
        if (employeeId != 0L) {
            user.set("employee", employeeId);
        }
        user.set("synctype", syncType);
        user.set("synctime", new Date());
        USER_HELPER.saveOne(user);
        return null;
    }

    private static DynamicObject newUser(long personId) {
        DynamicObject user = USER_HELPER.generateEmptyDynamicObject();
        user.set("person", personId);
        return user;
    }
}
