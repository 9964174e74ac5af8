/*
 * Checks the default rollback of a change bill. Rollback restores the rows the change record says
 * were changed or invalidated, enables the position again, removes person flow rows, marks users
 * for resync, sets the record's status and logs the transaction. Each test applies a bill through
 * ChangeMessages, edits the stored change record so its entries state what rollback must undo,
 * then calls defaultRollback with billId, chgaction and billNo. publishAction then announces the
 * rollback through HRProducerServiceHelper.
 */
package kd.hr.hpfs.business.service.hpfsrollback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hpfs.business.ChangeMessages;

class HpfsRollbackServiceHelperTest {

    @BeforeEach
    void setUp() {
        ChangeMessages.reset();
        // The producer keeps its published list apart from the data store, so it is cleared
        // separately for the message count to start at zero.
        HRProducerServiceHelper.getPublishedActions().clear();
    }

    /**
     * Builds the map under the keys that the helper reads: billId, chgaction and billNo.
     */
    private static Map<String, Object> param(long billId, long action, String billNo) {
        Map<String, Object> param = new HashMap<>();
        param.put("billId", billId);
        param.put("chgaction", action);
        param.put("billNo", billNo);
        return param;
    }

    /**
     * Loads all rows of an entity whose field equals the value.
     */
    private static DynamicObject[] rows(String entity, String field, Object value) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[]{new QFilter(field, "=", value)});
    }

    @Test
    void rollsBackTransferAndAnnouncesIt() {
        // Relation 2501 sits on leader position 3201 as a dark position (disabled now).
        ChangeMessages.put("hbpm_position", 3201L, "isleader", "1", "enable", "0");
        ChangeMessages.put("hrpi_empposorgrel", 2501L, "apositiontype", "0");
        ChangeMessages.applyTransfer(9001L);
        // The transfer is recorded as invalidating relation 2501 and an attach row of person 2001.
        ChangeMessages.put("hrpi_personentityconf", 0L, "entitynumber", "hrpi_pernontsprop", "isattach", true);
        // The conf row marks hrpi_pernontsprop as an attach entity of the person. Its row for
        // person 2001 is given status "99", so restoring it to "1" is visible.
        long attach = ChangeMessages.put("hrpi_pernontsprop", 0L, "person", 2001L, "datastatus", "99").getLong("id");
        Map<String, Object> param = param(9001L, 1050L, "TR-9001");
        DynamicObject[] records = HpfsRollbackServiceHelper.queryChgRecordByBillAction(param);
        DynamicObject record = records[0];
        // Mode "2" marks the position relation entry as invalidated; the added entry does the same
        // for the attach row, so rollback must restore both.
        record.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> "hrpi_empposorgrel".equals(e.getString("chgentity.number"))).forEach(e -> e.set("chgmode", "2"));
        DynamicObject entry = record.getDynamicObjectCollection("entryentity").addNew();
        entry.set("chgentity", "hrpi_pernontsprop");
        entry.set("chgmode", "2");
        entry.set("idbefore", attach);
        new HRBaseServiceHelper("hpfs_chgrecord").saveOne(record);

        HpfsRollbackServiceHelper.defaultRollback(param);

        DynamicObject depemp = new HRBaseServiceHelper("hrpi_depemp").loadSingle(2401L);
        // The department relation returns to admin org 3101 and position 3201, the values it had
        // before the transfer.
        assertEquals(3101L, depemp.getLong("adminorg.id"));
        assertEquals(3201L, depemp.getLong("position.id"));
        assertEquals("1", new HRBaseServiceHelper("hrpi_pernontsprop").loadSingle(attach).getString("datastatus"));
        // The charge person row of relation 2401 is also moved back to admin org 3101.
        assertEquals(3101L, rows("hrpi_chargeperson", "depemp", 2401L)[0].getLong("adminorg.id"));
        // The disabled leader position 3201, on which relation 2501 sat as a dark position, is
        // enabled again.
        assertEquals("1", new HRBaseServiceHelper("hbpm_position").loadSingle(3201L).getString("enable"));
        // The record's person flow rows are removed, the person's user is marked "back_update",
        // the record gets status "4" and one log row has transaction status "3".
        assertEquals(0, rows("hpfs_personflow", "chgrecord", record.getLong("id")).length);
        assertEquals("back_update", rows("hrpi_sysuser", "person", 2001L)[0].getString("synctype"));
        assertEquals("4", new HRBaseServiceHelper("hpfs_chgrecord").loadSingle(record.getLong("id")).getString("datastatus"));
        assertEquals(1, rows("hpfs_chglog", "transactionstatus", "3").length);

        // Rolled back already: no change record is found, nothing happens again.
        HpfsRollbackServiceHelper.defaultRollback(param);
        // A second call finds no change record for the bill, so no further log row is written.
        assertEquals(1, rows("hpfs_chglog", "transactionstatus", "3").length);

        // publishAction uses the records loaded before the rollback. Its message number is built
        // from action 1050, and its title joins the person's name, the action's name and a
        // rollback suffix.
        HpfsRollbackServiceHelper.publishAction(records);
        List<Map<String, Object>> published = HRProducerServiceHelper.getPublishedActions();
        assertEquals(1, published.size());
        assertEquals("hpfs_rollback_1050", published.get(0).get("msgPubNo"));
        assertEquals("张三调动_撤回", published.get(0).get("msgTitle"));
    }

    @Test
    void rollbackSyncsUsersOfEveryRecordOfTheBill() {
        ChangeMessages.applyTransfer(9003L);
        ChangeMessages.put("hrpi_person", 0L, "id", 2002L, "boid", 2002L, "number", "E0002", "name", "李四", "iscurrentversion", true, "datastatus", "1");
        Map<String, Object> param = param(9003L, 1050L, "TR-9003");
        // The transfer's record is taken as joining person 2001; the bill has two more records:
        // one with no entries, one updating person 2002.
        DynamicObject join = HpfsRollbackServiceHelper.queryChgRecordByBillAction(param)[0];
        // The transfer's person entry is set to mode "0", so this record now reads as the person
        // joining.
        join.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> "hrpi_person".equals(e.getString("chgentity.number"))).forEach(e -> e.set("chgmode", "0"));
        new HRBaseServiceHelper("hpfs_chgrecord").saveOne(join);
        // This second record of the bill has no entries, and rollback must pass over it without
        // failing.
        ChangeMessages.put("hpfs_chgrecord", 0L, "bill", 9003L, "billno", "TR-9003", "chgaction", 1050L, "chgcategory", 1050L, "datastatus", "1");
        DynamicObject update = ChangeMessages.put("hpfs_chgrecord", 0L, "bill", 9003L, "billno", "TR-9003", "chgaction", 1050L,
                "chgcategory", 1050L, "datastatus", "1");
        DynamicObject entry = update.getDynamicObjectCollection("entryentity").addNew();
        entry.set("chgentity", "hrpi_person");
        entry.set("chgmode", "4");
        entry.set("idafter", 2002L);
        new HRBaseServiceHelper("hpfs_chgrecord").saveOne(update);

        HpfsRollbackServiceHelper.defaultRollback(param);

        // Person 2001 joined through this bill, so rollback leaves no user row for them, while
        // person 2002 from the updating record gets one marked "back_update". Users of every
        // record of the bill are therefore handled.
        assertEquals(0, rows("hrpi_sysuser", "person", 2001L).length);
        DynamicObject[] updated = rows("hrpi_sysuser", "person", 2002L);
        assertEquals(1, updated.length);
        assertEquals("back_update", updated[0].getString("synctype"));
    }

    @Test
    void hireRollbackStopsAtLicenceStep() {
        ChangeMessages.hireBill(9002L, "李四", "E0009");
        ChangeMessages.send(ChangeMessages.hireMessage(9002L));
        // The hire's rollback reaches the licence step, which refuses with its own message.
        KDBizException refused = assertThrows(KDBizException.class,
                () -> HpfsRollbackServiceHelper.defaultRollback(param(9002L, 1010L, "ON-9002")));
        assertEquals("HRLicenseManage error: current call is not allowed.", refused.getMessage());
        // The history event was revoked before the licence step; the record is left as it was.
        assertEquals("-2", rows("hrpi_person", "name", "李四")[0].getString("datastatus"));
        assertEquals("1", rows("hpfs_chgrecord", "bill", 9002L)[0].getString("datastatus"));
    }
}
