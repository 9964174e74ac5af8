// Stand-in for the HRCS business data permission service (called through HRMServiceHelper):
// answers from the organisation permission rows (hrcs_userorgperm) of the in-memory store.
package kd.hr.hbp.business.servicehelper.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public class HRCSBizDataPermissionService {

    private static final HRBaseServiceHelper PERM_HELPER = new HRBaseServiceHelper("hrcs_userorgperm");

    /**
     * args: userId, app number, entity number, permission item id, org field, custom params (not
     * used). A row of the user matches when its app, entity and permission item are empty or equal
     * to the asked ones; a matching row with allorg grants every organisation, the others grant their
     * adminorg.
     */
    public static Object getUserAdminOrgsF7(Object[] args) {
        long userId = Long.parseLong(String.valueOf(args[0]));
        AuthorizedOrgResult result = new AuthorizedOrgResult();
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : PERM_HELPER.query("", new QFilter[]{new QFilter("user", "=", userId)})) {
            if (!matches(row.getString("app"), args[1]) || !matches(row.getString("entity"), args[2])
                    || !matches(row.getString("permitem"), args[3])) {
                continue;
            }
            if (row.getBoolean("allorg")) {
                result.setHasAllOrgPerm(true);
            } else if (row.getLong("adminorg_id") != 0L && !orgs.contains(row.getLong("adminorg_id"))) {
                orgs.add(row.getLong("adminorg_id"));
            }
        }
        result.setHasPermOrgs(orgs);
        return result;
    }

    private static boolean matches(String granted, Object asked) {
        return granted == null || granted.isEmpty() || granted.equals(String.valueOf(asked));
    }
}
