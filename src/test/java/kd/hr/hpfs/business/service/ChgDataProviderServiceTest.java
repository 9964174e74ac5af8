/*
 * Checks how the change data provider prefills onboarding form values when an employee is
 * onboarded again. One test sends a hire through ChangeMessages and expects the name, employee
 * number and assignment ids of that last hire. The other shows that without a hire the plain
 * lookup returns nothing, and only a request that names a change action fills the form from the
 * current rows. Results are grouped by form number, here "hom_onbrdbill".
 */
package kd.hr.hpfs.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.ChangeMessages;

class ChgDataProviderServiceTest {

    private final ChgDataProviderService service = ChgDataProviderService.getInstance();

    @BeforeEach
    void setUp() {
        ChangeMessages.reset();
    }

    @Test
    void prefillsAReOnboardingFromTheLastHire() {
        // Bill 8001 carries the name and employee number E0100 that the prefilled form must echo
        // back.
        ChangeMessages.hireBill(8001L, "李四", "E0100");
        // The hire saves its data and change record, then stops at the licence step.
        ChangeMessages.send(ChangeMessages.hireMessage(8001L));
        // The employee row is created by the hire, so its id is found through its number and the
        // current-version flag rather than being known in advance.
        long employeeId = new HRBaseServiceHelper("hrpi_employee").queryOne("id", new QFilter[]{
                new QFilter("empnumber", "=", "E0100"), new QFilter("iscurrentversion", "=", Boolean.TRUE)}).getLong("id");
        List<DynamicObject> forms = service.getHCFInfoForReOnboard(employeeId).get("hom_onbrdbill");
        assertEquals(1, forms.size());
        DynamicObject form = forms.get(0);
        // 3001, 3101 and 3201 are the company, admin org and position that the hire assigned, and
        // "1" is the position type.
        assertEquals(Arrays.asList("李四", "E0100", 3001L, 3101L, 3201L, "1"), Arrays.asList(form.getString("name"),
                form.getString("employeeno"), form.getLong("acompany_id"), form.getLong("aadminorg_id"),
                form.getLong("aposition_id"), form.getString("apositiontype")));
    }

    @Test
    void withoutAHireOnlyAGivenActionPrefillsFromCurrentRows() {
        ChangeMessages.applyTransfer(7001L);
        // Employee 2101 only has a transfer applied and no hire, so the plain lookup gives an
        // empty map.
        assertTrue(service.getHCFInfoForReOnboard(2101L).isEmpty());
        Map<String, Object> request = new HashMap<>();
        request.put("employeeId", 2101L);
        request.put("chgActionId", 1010L);
        DynamicObject form = service.getHCFInfoForReOnboardByRequestMap(request).get("hom_onbrdbill").get(0);
        // The admin org and position are 3102 and 3202, the current rows after the applied
        // transfer, not the values from a hire.
        assertEquals(Arrays.asList("张三", "E0001", 3102L, 3202L), Arrays.asList(form.getString("name"),
                form.getString("employeeno"), form.getLong("aadminorg_id"), form.getLong("aposition_id")));
    }
}
