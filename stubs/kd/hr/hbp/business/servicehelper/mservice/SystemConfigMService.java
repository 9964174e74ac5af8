// Stand-in for the system configuration service (called through HRMServiceHelper): reads the
// boolean setting rows (soecs_sysconfig) of the in-memory store.
package kd.hr.hbp.business.servicehelper.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SystemConfigMService {

    private static final HRBaseServiceHelper CONFIG_HELPER = new HRBaseServiceHelper("soecs_sysconfig");

    /** Whether the cadre appointment system (setting "enableSihc") is enabled; false without a row. */
    public static Object enableSihc(Object[] args) {
        DynamicObject setting = CONFIG_HELPER.queryOne("", new QFilter[]{new QFilter("number", "=", "enableSihc")});
        return setting != null && setting.getBoolean("value");
    }
}
