// Stand-in for the platform's permission service: answers from the user permission rows
// (perm_userperm) of the in-memory store.
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PermissionServiceHelper {

    private static final HRBaseServiceHelper PERM_HELPER = new HRBaseServiceHelper("perm_userperm");

    /** Whether the user holds the permission item on the entity, in any app and dimension. */
    public static boolean hasSpecificPerm(long userId, String entityNumber, String permItemId) {
        return hasSpecificPerm(userId, null, null, entityNumber, permItemId);
    }

    /**
     * Whether the user holds the permission item on the entity of the app in the dimension; a row
     * with an empty app or dimension holds for every app or dimension.
     */
    public static boolean hasSpecificPerm(long userId, String dimension, String appId, String entityNumber, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entityNumber).and("permitem", "=", permItemId);
        for (DynamicObject row : PERM_HELPER.query("", new QFilter[]{filter})) {
            if (matches(row.getString("dimension"), dimension) && matches(row.getString("app"), appId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String granted, String asked) {
        return asked == null || granted == null || granted.isEmpty() || granted.equals(asked);
    }
}
