// Stand-in for the HSPM employee-file service (called through HRMServiceHelper): reads the
// information group configurations (hspm_infogroupconfig) of the in-memory store.
package kd.hr.hbp.business.servicehelper.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HSPMService {

    private static final HRBaseServiceHelper CONFIG_HELPER = new HRBaseServiceHelper("hspm_infogroupconfig");

    /**
     * args[0]: configuration id, args[1]: preview flag (not used here). Answers {mainentry:
     * [{pagenumber, targetkey, groupname, pagetype, mappingFormid}], tabentry: [{targetkey,
     * groupname}]} in entry order, or an empty map for an unknown id or a configuration with no groups.
     */
    public static Object getInfoGroupConfig(Object[] args) {
        Map<String, Object> config = new HashMap<>(4);
        DynamicObject row = args[0] == null ? null : CONFIG_HELPER.loadSingle(args[0]);
        if (row == null) {
            return config;
        }
        List<Map<String, Object>> mainEntry = new ArrayList<>();
        for (DynamicObject entry : row.getDynamicObjectCollection("mainentry")) {
            Map<String, Object> page = new HashMap<>(8);
            page.put("pagenumber", entry.getString("pagenumber"));
            page.put("targetkey", entry.getString("targetkey"));
            page.put("groupname", entry.getString("groupname"));
            page.put("pagetype", entry.getString("pagetype"));
            page.put("mappingFormid", entry.getString("mappingformid"));
            mainEntry.add(page);
        }
        List<Map<String, Object>> tabEntry = new ArrayList<>();
        for (DynamicObject entry : row.getDynamicObjectCollection("tabentry")) {
            Map<String, Object> tab = new HashMap<>(4);
            tab.put("targetkey", entry.getString("targetkey"));
            tab.put("groupname", entry.getString("groupname"));
            tabEntry.add(tab);
        }
        if (mainEntry.isEmpty() && tabEntry.isEmpty()) {
            return config;
        }
        config.put("mainentry", mainEntry);
        config.put("tabentry", tabEntry);
        return config;
    }
}
