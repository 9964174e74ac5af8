/*
 * Checks how the change-action service finds change actions by bill form, source form, action
 * name, number and rule, and when it counts a bill as successful. In the fixtures, action 1050
 * belongs to the transfer bill form and action 1010 to the onboarding bill. Each test starts from
 * ChangeMessages.reset(), then adds rows through save or HRBaseServiceHelper and reads the "data"
 * entry of the response maps. The rule helper digs one rule collection of action 1050 out of those
 * responses.
 */
package kd.hr.hpfs.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.ChangeMessages;

/**
 * The service returns maps of Object, so the tests cast their "data" values to typed maps and
 * lists, and the unchecked warnings are silenced for the whole class.
 */
@SuppressWarnings("unchecked")
class ChgActionServiceTest {

    private final ChgActionService service = ChgActionService.getInstance();

    @BeforeEach
    void setUp() {
        // Rows saved by one test, such as the extra forms, labor relation types and applied
        // transfers, would otherwise change lookups and counts in the next test.
        ChangeMessages.reset();
    }

    /**
     * Builds an empty row of the entity, sets its id and two field values, persists it with
     * saveOne and returns it. The tests use it to add form metadata rows and labor relation type
     * rows.
     */
    private static DynamicObject save(String entity, Object id, String field, Object value, String field2, Object value2) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("id", id);
        row.set(field, value);
        row.set(field2, value2);
        helper.saveOne(row);
        return row;
    }

    /**
     * Asks only for the rule of action 1050. The "data" value maps each action id to a map from
     * rule key to collection, and key picks one collection, such as "billsource" or
     * "personlaborreltype".
     */
    private DynamicObjectCollection rule(String key) {
        Map<Long, Map<String, Object>> rules = (Map<Long, Map<String, Object>>) service.getNewChgRuleByActionIds(Collections.singletonList(1050L)).get("data");
        return (DynamicObjectCollection) rules.get(1050L).get(key);
    }

    @Test
    void findsTheActionsOfABillForm() {
        assertEquals(Collections.singletonList(1050L), service.getActionResByBill("hdm_transferbill").get("data"));
        Map<String, Object> action = ((List<Map<String, Object>>) service.getActionResByBillNew("hdm_transferbill").get("data")).get(0);
        assertEquals(Arrays.asList(1050L, "1050"), Arrays.asList(action.get("id"), action.get("number")));
        // The onboarding bill is looked up as a bill source rather than as the owner of an action,
        // and it yields action 1010.
        assertEquals(1010L, ((List<Map<String, Object>>) service.getActionResByBillSource("hom_onbrdbill").get("data")).get(0).get("id"));
        assertEquals(1050L, service.getActionByName("hdm_transferbill", "调动").get("data"));
        Map<String, Object> request = new HashMap<>();
        request.put("sign", "number");
        request.put("values", new HashSet<>(Arrays.asList("1010", "1050")));
        request.put("isNewChgAction", Boolean.TRUE);
        // With sign "number" the result is keyed by action number; both 1010 and 1050 match, so
        // the map has two entries.
        Map<String, DynamicObject> byNumber = (Map<String, DynamicObject>) service.getChgActionByNumberOrName(request).get("data");
        assertEquals(Arrays.asList(2, 1050L), Arrays.asList(byNumber.size(), byNumber.get("1050").getLong("id")));
        assertEquals("hdm_transferbill", rule("billsource").get(0).getString("number"));
    }

    @Test
    void inheritedFormsAndFormsWithoutActions() {
        // The extension form points at the transfer bill's form through inheritpath, so the lookup
        // follows that parent and still finds 1050. The second form has an empty inheritpath and
        // no actions of its own.
        save("bos_formmeta", "f_ext", "number", "hdm_transferbill_ext", "inheritpath", "f_hdm_transferbill");
        save("bos_formmeta", "f_none", "number", "hxx_nonebill", "inheritpath", "");
        assertEquals(Collections.singletonList(1050L), service.getActionResByBill("hdm_transferbill_ext").get("data"));
        Map<String, Object> none = service.getActionResByBill("hxx_nonebill");
        // A form without actions is not an error: success stays true, the list lookups give empty
        // lists and getActionByName gives null data.
        assertEquals(Arrays.asList(Boolean.TRUE, Collections.emptyList()), Arrays.asList(none.get("success"), none.get("data")));
        assertEquals(Collections.emptyList(), service.getActionResByBillNew("hxx_nonebill").get("data"));
        assertEquals(Collections.emptyList(), service.getActionResByBillSource("hxx_nonebill").get("data"));
        assertNull(service.getActionByName("hxx_nonebill", "调动").get("data"));
    }

    @Test
    void ruleKeepsOnlyAuditedEnabledLaborRelationTypes() {
        DynamicObject action = new HRBaseServiceHelper("hpfs_chgaction").loadSingle(1050L);
        // Each state packs the status into its first letter and the enable flag into its second.
        // Only C1 (status C, enabled) passes the filter, while A1 has another status and C0 is
        // disabled.
        String[] states = {"C1", "A1", "C0"};
        for (int i = 0; i < states.length; i++) {
            // Saves types 61, 62 and 63 and links each one into the action's multi-select labor
            // relation type collection, so the rule sees all three before it filters them.
            save("hbss_laborreltype", 61L + i, "status", states[i].substring(0, 1), "enable", states[i].substring(1));
            action.getDynamicObjectCollection("mulpersonlaborreltype").addNew().set("fbasedataid", 61L + i);
        }
        new HRBaseServiceHelper("hpfs_chgaction").saveOne(action);
        DynamicObjectCollection kept = rule("personlaborreltype");
        // Of the three linked types, only 61 survives.
        assertEquals(Arrays.asList(1, 61L), Arrays.asList(kept.size(), kept.get(0).getLong("id")));
    }

    @Test
    void billIsSuccessfulOnceItsChangeIsApplied() {
        Map<String, Object> params = new HashMap<>();
        params.put("billId", 7001L);
        params.put("actionId", 1050L);
        // The check depends on both bill and action. Bill 7001 is false before its transfer is
        // applied and true afterwards for action 1050, but the same bill with action 1010 gives
        // false.
        assertEquals(Boolean.FALSE, service.isSuccessBill(params).get("data"));
        ChangeMessages.applyTransfer(7001L);
        assertEquals(Boolean.TRUE, service.isSuccessBill(params).get("data"));
        params.put("actionId", 1010L);
        assertEquals(Boolean.FALSE, service.isSuccessBill(params).get("data"));
    }
}
