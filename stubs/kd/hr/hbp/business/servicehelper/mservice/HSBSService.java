// Stand-in for the salary file service of the salary cloud (called through
// HRMServiceHelper.invokeBizService): reads the salary file rows (swc_salaryfile) of the in-memory
// store.
package kd.hr.hbp.business.servicehelper.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HSBSService {

    private static final String FILE_ENTITY = "swc_salaryfile";

    private static final HRBaseServiceHelper FILE_HELPER = new HRBaseServiceHelper(FILE_ENTITY);

    /**
     * args[0]: {status: List of file statuses, employees: List of employee ids}. Answers {success,
     * data: {entityName: {"swc_salaryfile": display name}, file: [{employee_id, "swc_salaryfile":
     * [{id, number, name, status}]}]}}, one file item per employee that has files in those statuses.
     */
    @SuppressWarnings("unchecked")
    public static Object queryAllFileBoByEmp(Object[] args) {
        Map<String, Object> params = (Map<String, Object>) args[0];
        QFilter filter = new QFilter("employee", "in", params.get("employees"));
        if (params.get("status") != null) {
            filter.and("status", "in", params.get("status"));
        }
        Map<Long, List<Map<String, Object>>> filesByEmployee = new LinkedHashMap<>();
        for (DynamicObject row : FILE_HELPER.query("", new QFilter[]{filter})) {
            Map<String, Object> file = new HashMap<>(8);
            file.put("id", row.getLong("id"));
            file.put("number", row.getString("number"));
            file.put("name", row.getString("name"));
            file.put("status", row.getString("status"));
            filesByEmployee.computeIfAbsent(row.getLong("employee_id"), key -> new ArrayList<>()).add(file);
        }
        List<Map<String, Object>> fileList = new ArrayList<>();
        filesByEmployee.forEach((employeeId, files) -> {
            Map<String, Object> item = new HashMap<>(4);
            item.put("employee_id", employeeId);
            item.put(FILE_ENTITY, files);
            fileList.add(item);
        });
        Map<String, String> entityName = new HashMap<>(2);
        entityName.put(FILE_ENTITY, "薪资档案");
        Map<String, Object> data = new HashMap<>(4);
        data.put("entityName", entityName);
        data.put("file", fileList);
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
