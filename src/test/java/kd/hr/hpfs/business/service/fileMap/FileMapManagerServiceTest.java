/*
 * Checks how field mappings from a bill to a person file entity are saved in mapping row 1510 of
 * hpfs_filemapmanager, and how the matching rows of hpfs_personfield are kept. saveTwice saves the
 * same mapping twice to show that a repeated save updates rather than duplicates; its hcf flag
 * chooses between the entryentity and entryentity_c entry sets. fields reads person field rows for
 * one target entity, with any extra filters joined by and.
 */
package kd.hr.hpfs.business.service.fileMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.ChangeMessages;
import kd.hr.hpfs.business.service.fileMap.vo.FileMapManagerVO;
import kd.hr.hpfs.business.service.fileMap.vo.FileMapVO;

class FileMapManagerServiceTest {

    /**
     * Mapping entity that holds row 1510, which the service writes into and the tests read back.
     */
    private static final HRBaseServiceHelper MAPPING = new HRBaseServiceHelper("hpfs_filemapmanager");

    /**
     * Person field entity that holds one row per field of a target entity, plus one for its id.
     */
    private static final HRBaseServiceHelper FIELDS = new HRBaseServiceHelper("hpfs_personfield");

    @BeforeEach
    void setUp() {
        ChangeMessages.reset();
    }

    /** Saves twice the transfer bill's mappings of aorg and an isv "_b" field into hrpi_empentrel. */
    private static DynamicObject saveTwice(String sourceEntry, boolean hcf) {
        FileMapManagerVO vo = new FileMapManagerVO(sourceEntry, "hrpi_empentrel");
        // There are two field mappings: aorg to number, which writes person info, and the "_b"
        // field isv_b_no to empnumber, which does not.
        vo.setFileMapVOList(Arrays.asList(new FileMapVO("aorg", "number", null), new FileMapVO("isv_b_no", "empnumber", null)));
        for (int i = 0; i < 2; i++) {
            IFileMapManagerService.getInstance().saveFileMapManager(Collections.singletonList("hdm_transferbill"),
                    Collections.singletonList(vo), hcf);
        }
        // Row 1510 is read back after both saves, so the assertions see the state after the
        // repeat.
        return MAPPING.loadSingle(1510L);
    }

    private static DynamicObject[] fields(String entity, QFilter... more) {
        QFilter filter = new QFilter("targetentity", "=", entity);
        Arrays.stream(more).forEach(filter::and);
        return FIELDS.loadDynamicObjectArray(new QFilter[]{filter});
    }

    @Test
    void savingMappingsWritesEntryAndPersonFieldsOnce() {
        DynamicObjectCollection entries = saveTwice("hdm_transferbill", false).getDynamicObjectCollection("entryentity");
        // After two saves there are three entries; the saved mapping sits at index 2, so the
        // second save did not add a fourth.
        assertEquals(3, entries.size());
        DynamicObject entry = entries.get(2);
        assertEquals("hdm_transferbill", entry.getString("sourceentry"));
        assertEquals("hrpi_empentrel", entry.getString("targetentity.id"));
        DynamicObjectCollection subs = entry.getDynamicObjectCollection("subentryentity");
        assertEquals(2, subs.size());
        assertEquals("number", subs.get(0).getString("targetfieldnew.number"));
        // The aorg mapping writes person info while the "_b" field mapping does not.
        assertTrue(subs.get(0).getBoolean("writepersoninfo"));
        assertFalse(subs.get(1).getBoolean("writepersoninfo"));
        // one row per field of the target entity and its id, however often saved
        assertEquals(MetadataServiceHelper.getDataEntityType("hrpi_empentrel").getAllFields().size() + 1,
                fields("hrpi_empentrel").length);
        // The number field is stored with the text type name.
        assertEquals("文本", fields("hrpi_empentrel", new QFilter("number", "=", "number"))[0].getString("fieldtype"));
    }

    @Test
    void hcfSavingAgainUpdatesEntriesOfBillAndCustomGroup() {
        saveTwice("hdm_transferbill", true);
        // With hcf the entries go to entryentity_c. An empty source entry is filed under the
        // custom group "n_extinfo_fields", so the bill and the group give two entries, and saving
        // again does not add more.
        DynamicObjectCollection entries = saveTwice("", true).getDynamicObjectCollection("entryentity_c");
        assertEquals(2, entries.size());
        assertEquals(2, entries.get(0).getDynamicObjectCollection("subentryentity_c").size());
        assertEquals("n_extinfo_fields", entries.get(1).getString("sourceentry_c"));
    }

    @Test
    void personFieldsOfEntryTargetAreUpdatedInPlace() {
        // A row already exists for adminorg of hrpi_depemp, with the placeholder type "x", so the
        // update can be told apart from an insert.
        DynamicObject stale = FIELDS.generateEmptyDynamicObject();
        stale.set("number", "adminorg");
        stale.set("fieldtype", "x");
        stale.set("targetentity", "hrpi_depemp");
        FIELDS.saveOne(stale);
        // The first entry of mapping 1510 targets hrpi_depemp, the entity whose person fields are
        // checked below.
        DynamicObject entry = MAPPING.loadSingle(1510L).getDynamicObjectCollection("entryentity").get(0);
        IFileMapManagerService.getInstance().insertOrUpdatePersonfields(entry);
        DynamicObject[] rows = fields("hrpi_depemp", new QFilter("number", "=", "adminorg"));
        assertEquals(1, rows.length);
        // The same primary key shows the row was updated in place, and its type was corrected to
        // the base data type name.
        assertEquals(stale.getPkValue(), rows[0].getPkValue());
        assertEquals("基础资料", rows[0].getString("fieldtype"));
        // Every other field of hrpi_depemp, and its id, also gets exactly one row.
        assertEquals(MetadataServiceHelper.getDataEntityType("hrpi_depemp").getAllFields().size() + 1,
                fields("hrpi_depemp").length);
    }
}
