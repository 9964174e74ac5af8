// Stand-in for the HRPI re-entry service: reads the current rows of an employee's person from the
// in-memory store.
package kd.hrmp.hrpi.business.domian.service.reentry.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReEntryServiceImpl {

    /**
     * Per asked entity, the current rows (iscurrentversion, where the entity has it) of the person
     * of the employee: hrpi_person by its id, other entities by their person field. An unknown
     * employee, or an entity without a person field, gives an empty list.
     */
    public Map<String, List<DynamicObject>> queryPersonDataByEmployeeId(Long employeeId, List<String> entityNumbers) {
        Map<String, List<DynamicObject>> result = new HashMap<>(entityNumbers.size());
        DynamicObject employee = employeeId == null ? null : new HRBaseServiceHelper("hrpi_employee").loadSingle(employeeId);
        long personId = employee == null ? 0L : employee.getLong("person_id");
        for (String entityNumber : entityNumbers) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
            DynamicObject empty = helper.generateEmptyDynamicObject();
            List<DynamicObject> rows = new ArrayList<>();
            if (personId != 0L && ("hrpi_person".equals(entityNumber) || empty.containsProperty("person"))) {
                List<QFilter> filters = new ArrayList<>(2);
                filters.add(new QFilter("hrpi_person".equals(entityNumber) ? "id" : "person", "=", personId));
                if (empty.containsProperty("iscurrentversion")) {
                    filters.add(new QFilter("iscurrentversion", "=", Boolean.TRUE));
                }
                rows.addAll(Arrays.asList(helper.query("", filters.toArray(new QFilter[0]))));
            }
            result.put(entityNumber, rows);
        }
        return result;
    }
}
