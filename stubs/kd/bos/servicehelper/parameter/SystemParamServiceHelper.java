// Stand-in for the platform's system parameter service: answers from the application parameter rows
// (bos_appparameter) of the in-memory store.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SystemParamServiceHelper {

    private static final HRBaseServiceHelper PARAM_HELPER = new HRBaseServiceHelper("bos_appparameter");

    /**
     * The value of the app's parameter for the organisation: a row of that organisation first, else a
     * row without organisation (org 0); null when there is none.
     */
    public static Object loadAppParameterFromCache(AppParam appParam, String paramKey) {
        QFilter filter = new QFilter("app", "=", appParam.getAppId()).and("paramkey", "=", paramKey);
        long orgId = appParam.getOrgId() == null ? 0L : appParam.getOrgId();
        Object value = null;
        for (DynamicObject row : PARAM_HELPER.query("", new QFilter[]{filter})) {
            if (row.getLong("org") == orgId) {
                return row.getString("value");
            }
            if (row.getLong("org") == 0L) {
                value = row.getString("value");
            }
        }
        return value;
    }
}
