/*
 * Checks that the history field map lists 14 bill forms, each with the set of ".id" field paths it
 * reports. The assertions look at a few members per form, a fixed size of 3 for the part-time
 * apply bill, and two onboarding forms that share an equal set.
 */
package kd.hr.hpfs.business.service.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.sdk.hr.hpfs.filter.IHRCommonFilterService;

class HRCommonFilterServiceExtendServiceImplTest {

    @Test
    void hisFieldsMapGivesTheHistoryFieldsOfEachBill() {
        IHRCommonFilterService service = new HRCommonFilterServiceExtendServiceImpl();
        Map<String, Set<String>> fields = service.hisFieldsMap();
        assertEquals(14, fields.size());
        assertTrue(fields.get("hdm_transferapply").containsAll(Arrays.asList("aorg.id", "bposition.id", "arealityorg.id")));
        assertTrue(fields.get("hdm_transferbatch").contains("affiliationord.id"));
        assertTrue(fields.get("ham_dispatchin").contains("adminorgout.id"));
        assertEquals(3, fields.get("hdm_parttimeapplybill").size());
        // The two onboarding forms compare equal, so they list exactly the same fields.
        assertEquals(fields.get("hom_personallonbrd"), fields.get("hom_personbreakuponbrd"));
        assertTrue(fields.get("hom_personwaitonbrd").contains("stdposition.id"));
    }
}
