/*
 * Checks the development parameter service. Business values are read by key from
 * hpfs_devparamconfig and then kept in an app cache. The service also lists parameter rows by app
 * number and reads app parameters from bos_appparameter. DataStore.reset clears stored rows before
 * each test, but cached values outlive it.
 */
package kd.hr.hpfs.business.service.config.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.service.config.IDevParamConfigService;

/** The app cache has no clear, so each test uses business keys of its own. */
class DevParamConfigServiceImplTest {

    /**
     * Helper bound to the config entity, shared by the config method and the tests that change
     * rows directly.
     */
    private static final HRBaseServiceHelper CONFIG = new HRBaseServiceHelper("hpfs_devparamconfig");

    @BeforeEach
    void setUp() {
        DataStore.reset();
    }

    /**
     * Saves a config row whose large value is the plain value prefixed with "large ", so a read of
     * the large field can be told apart from a read of the plain one; appId may be null for a row
     * that belongs to no app.
     */
    private static DynamicObject config(String key, String value, Object appId) {
        DynamicObject row = CONFIG.generateEmptyDynamicObject();
        row.set("businesskey", key);
        row.set("businessvalue", value);
        row.set("largebusinessvalue_tag", "large " + value);
        row.set("app", appId);
        CONFIG.saveOne(row);
        return row;
    }

    @Test
    void valueComesFromStoreThenFromCache() {
        DynamicObject row = config("devparam_cached", "v1", null);
        assertEquals("v1", IDevParamConfigService.getInstance().queryBusinessValueByBusinessKey("devparam_cached"));
        // The stored value changes to v2, yet the next read still gives v1 because the first read
        // cached it; the large value also reflects v1.
        row.set("businessvalue", "v2");
        CONFIG.saveOne(row);
        assertEquals("v1", IDevParamConfigService.getInstance().queryBusinessValueByBusinessKey("devparam_cached"));
        assertEquals("large v1", IDevParamConfigService.getInstance().queryLargeBusinessValueByBusinessKey("devparam_cached"));
        // an unknown key gives "" and is looked up again once it exists
        assertEquals("", IDevParamConfigService.getInstance().queryBusinessValueByBusinessKey("devparam_later"));
        config("devparam_later", "v3", null);
        assertEquals("v3", IDevParamConfigService.getInstance().queryBusinessValueByBusinessKey("devparam_later"));
    }

    @Test
    void parametersOfAnAppAndAppParam() {
        HRBaseServiceHelper apps = new HRBaseServiceHelper("bos_app");
        DynamicObject app = apps.generateEmptyDynamicObject();
        app.set("number", "hpfs");
        apps.saveOne(app);
        config("devparam_app", "a", app.getPkValue());
        config("devparam_other", "b", null);
        // Only the row linked to the app numbered "hpfs" matches, and the row with a null app is
        // left out, so there is one row.
        DynamicObject[] rows = IDevParamConfigService.getInstance().listDevParamConfigByAppNumber("businesskey", "hpfs");
        assertEquals(1, rows.length);
        assertEquals("devparam_app", rows[0].getString("businesskey"));

        HRBaseServiceHelper params = new HRBaseServiceHelper("bos_appparameter");
        DynamicObject param = params.generateEmptyDynamicObject();
        param.set("app", "hpfs");
        param.set("paramkey", "devparam_param");
        param.set("value", "p");
        params.saveOne(param);
        // The parameter is found through the app number and the paramkey saved in
        // bos_appparameter.
        assertEquals("p", IDevParamConfigService.getInstance().getAppParam("hpfs", 100L, "devparam_param"));
    }
}
