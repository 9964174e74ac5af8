/*
 * Tests person change messages sent through ChangeMessages. The cases are a transfer that versions
 * department assignment 2401, a hire, a repeated message for a bill already applied, a message
 * naming no bill, unparsable text, and custom rows added to change rule 1050. Assertions read the
 * hrpi_* rows, the change record and person flow for the bill, the latest hpfs_chglog row for the
 * bill id, and the last reply on the result queue. setUp resets ChangeMessages state first.
 */
package kd.hr.hpfs.business.perchg.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.ChangeMessages;

class HPFSPersonChgOnbrdConsumerTest {

    @BeforeEach
    void setUp() {
        ChangeMessages.reset();
    }

    private static DynamicObject[] rows(String entity, QFilter... filters) {
        // An empty field string is passed as the selected-properties argument of query.
        return new HRBaseServiceHelper(entity).query("", filters);
    }

    private static JSONObject lastResult() {
        List<Object> queue = MQFactory.getQueue(ChangeMessages.RESULT_QUEUE);
        // The reply is a JSON array, and only its first object is read. The queue is left
        // unchanged, so repeated calls read the same reply.
        return JSON.parseArray((String) queue.get(queue.size() - 1)).getJSONObject(0);
    }

    private static DynamicObject log(long billId) {
        DynamicObject[] logs = rows("hpfs_chglog", new QFilter("billid", "=", billId));
        // Takes the last log returned for the bill id as the newest.
        return logs[logs.length - 1];
    }

    @Test
    void transferMakesNewDepartmentAssignmentVersionWithRecordFlowLogAndResult() {
        ChangeMessages.applyTransfer(5001L);

        // Id 2401 stays the current version and carries the new organisation 3102 and position
        // 3202.
        DynamicObject current = new HRBaseServiceHelper("hrpi_depemp").loadSingle(2401L);
        assertEquals(3102L, current.getLong("adminorg.id"));
        assertEquals(3202L, current.getLong("position.id"));
        assertTrue(current.getBoolean("iscurrentversion"));
        // The state before the transfer, organisation 3101, is kept as the non-current version
        // 24011 of business object 2401.
        DynamicObject[] old = rows("hrpi_depemp", new QFilter("boid", "=", 2401L), new QFilter("adminorg", "=", 3101L));
        assertEquals(1, old.length);
        assertEquals(24011L, old[0].getLong("id"));
        assertFalse(old[0].getBoolean("iscurrentversion"));

        DynamicObject record = rows("hpfs_chgrecord", new QFilter("bill", "=", 5001L))[0];
        assertEquals("1", record.getString("datastatus"));
        // The record's depemp entry has mode 1, links before-version 24011 to the current row's
        // sourcevid, and keeps id 2401.
        assertTrue(record.getDynamicObjectCollection("entryentity").stream().anyMatch(entry ->
                "hrpi_depemp".equals(entry.getString("chgentity.id")) && "1".equals(entry.getString("chgmode"))
                        && entry.getLong("idbefore") == 2401L && entry.getLong("vidbefore") == 24011L && entry.getLong("vidafter") == current.getLong("sourcevid")));
        assertTrue(rows("hpfs_personflow", new QFilter("chgrecord", "=", record.getLong("id"))).length > 0);
        // One system-user row for person 2001, a status "1" log, and a success reply carrying the
        // record id complete a successful transfer.
        assertEquals(1, rows("hrpi_sysuser", new QFilter("person", "=", 2001L)).length);
        assertEquals("1", log(5001L).getString("transactionstatus"));
        assertTrue(lastResult().getBoolean("success"));
        assertEquals(record.getLong("id"), lastResult().getLongValue("recordId"));
    }

    @Test
    void hireSavesNewPersonAndRecordThenLicenceStepRefuses() {
        // The hire fails at a step whose error mentions "licence". The new current person E0002
        // and its change record are still saved, while the log shows "-1".
        ChangeMessages.hireBill(6001L, "李四", "E0002");
        ChangeMessages.send(ChangeMessages.hireMessage(6001L));

        DynamicObject[] persons = rows("hrpi_person", new QFilter("number", "=", "E0002"), new QFilter("iscurrentversion", "=", "1"));
        assertEquals(1, persons.length);
        assertEquals("李四", persons[0].getString("name"));
        assertEquals(1, rows("hpfs_chgrecord", new QFilter("bill", "=", 6001L)).length);
        assertFalse(lastResult().getBoolean("success"));
        assertTrue(lastResult().getString("errMsg").contains("licence"));
        assertEquals("-1", log(6001L).getString("transactionstatus"));
    }

    @Test
    void repeatedMessageOfAppliedBillChangesNothing() {
        ChangeMessages.applyTransfer(5001L);
        // Counts every version of business object 2401 after the first application, for comparison
        // after the repeat.
        int versions = rows("hrpi_depemp", new QFilter("boid", "=", 2401L)).length;

        ChangeMessages.send(ChangeMessages.transferMessage(5001L));

        assertEquals(versions, rows("hrpi_depemp", new QFilter("boid", "=", 2401L)).length);
        assertEquals(1, rows("hpfs_chgrecord", new QFilter("bill", "=", 5001L)).length);
        // The repeat adds no version or record. It replies with the "bill already effective"
        // message and logs "-1".
        assertEquals("无法生效，当前单据已生效。", lastResult().getString("errMsg"));
        assertEquals("-1", log(5001L).getString("transactionstatus"));
    }

    @Test
    void messageWithoutBillGivesNoResultAndMalformedMessageIsLoggedAsFailed() {
        // The business info names an action but no bill, and the result queue stays empty.
        ChangeMessages.send("{\"operatetype\":2,\"billdata\":{\"bizInfoList\":[{\"actionId\":1050}],\"resultCallBackQueue\":\""
                + ChangeMessages.RESULT_QUEUE + "\"}}");
        assertTrue(MQFactory.getQueue(ChangeMessages.RESULT_QUEUE).isEmpty());

        ChangeMessages.send("not a message");
        // The raw text is stored as the log's params with status "-1" and a non-empty error log.
        DynamicObject[] logs = rows("hpfs_chglog", new QFilter("params", "=", "not a message"));
        assertEquals("-1", logs[0].getString("transactionstatus"));
        assertFalse(logs[0].getString("errorlog").isEmpty());
    }

    /** Adds a row to the transfer rule 1050 with the given field, value pairs set. */
    private static void addRuleRow(Object... fieldValues) {
        HRBaseServiceHelper rules = new HRBaseServiceHelper("hpfs_chgrule");
        DynamicObject rule = rules.loadSingle(1050L);
        DynamicObject row = rule.getDynamicObjectCollection("customentryentity").addNew();
        // Arguments alternate field name and value. An odd count throws
        // ArrayIndexOutOfBoundsException at i + 1.
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        rules.saveOne(rule);
    }

    @Test
    void ruleValueWithoutCommaIsSetAsItIs() {
        // Tactic 1510 sets the number field of hrpi_empposorgrel 2501 to the plain value RP-1 when
        // the transfer runs.
        addRuleRow("chgtactic", 1510L, "chgfile", "number", "val", "RP-1");
        ChangeMessages.applyTransfer(5001L);

        assertTrue(lastResult().getBoolean("success"));
        assertEquals("RP-1", new HRBaseServiceHelper("hrpi_empposorgrel").loadSingle(2501L).getString("number"));
    }

    @Test
    void laborRelationTacticWithoutOldFileAppliesChange() {
        // Registers the labor relation record entity and tactic 1290 (index 3, mode 1) so rule
        // 1050 can refer to it.
        ChangeMessages.put("bos_entityobject", 0L, "id", "hrpi_laborrelrecord", "number", "hrpi_laborrelrecord", "name", "劳动关系记录");
        ChangeMessages.put("hpfs_chgtactic", 0L, "id", 1290L, "number", "1290", "index", 3, "chgmode", "1", "chgobject", "hrpi_laborrelrecord");
        addRuleRow("chgtactic", 1290L);
        ChangeMessages.transferBill(5001L);
        // The old file id in the message becomes 0. If the message did not contain this exact
        // text, replace would leave it unchanged. The transfer is still expected to succeed and
        // move 2401 to organisation 3102.
        ChangeMessages.send(ChangeMessages.transferMessage(5001L).replace("\"oldErfileId\":2601", "\"oldErfileId\":0"));

        assertTrue(lastResult().getBoolean("success"));
        assertEquals(3102L, new HRBaseServiceHelper("hrpi_depemp").loadSingle(2401L).getLong("adminorg.id"));
    }
}
