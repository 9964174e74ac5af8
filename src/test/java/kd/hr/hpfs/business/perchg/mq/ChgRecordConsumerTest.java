/*
 * Tests the bill change-record consumer and the external-system change-record consumer. Each test
 * builds a JSON message, passes it to onMessage, and pops the reply published on the result queue
 * that the message names. It then checks the saved hpfs_chgrecord rows and the newest hpfs_chglog
 * row. The cases are submit, modify and terminate of one bill, refusals for an unknown action and
 * for a second submit, entries written for an external change, a person flow moved by an external
 * organisation change, and logging of failed and unparsable messages. setUp resets ChangeMessages
 * state so record counts start from zero.
 */
package kd.hr.hpfs.business.perchg.mq;

import static kd.hr.hpfs.business.ChangeMessages.RESULT_QUEUE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.ChangeMessages;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Change records written from bill messages and from external-system messages.
 */
class ChgRecordConsumerTest {

    private static final HRBaseServiceHelper RECORDS = new HRBaseServiceHelper("hpfs_chgrecord");

    @BeforeEach
    void setUp() {
        ChangeMessages.reset();
    }

    /** Sends msg through the consumer and answers the reply it published (null if none). */
    private static JSONObject send(MessageConsumer consumer, String msg) {
        // A fresh acker is used for each message, with "m" passed as the message id argument.
        consumer.onMessage(msg, "m", false, new MessageAcker());
        List<Object> queue = MQFactory.getQueue(RESULT_QUEUE);
        // The reply is removed from the queue, so the next call sees only its own reply. An empty
        // queue, as with unparsable input, gives null.
        return queue.isEmpty() ? null : JSON.parseObject((String) queue.remove(queue.size() - 1));
    }

    /**
     * Every bill message uses bill 9001, person 2001, employee 2101 and department assignment
     * 2401. Only the operation, action id and bsed date vary.
     */
    private static JSONObject sendBill(String operation, String actionId, String bsed) {
        return send(new HPFSChgRecordConsumer(), "{\"operation\":\"" + operation + "\",\"billId\":\"9001\",\"actionId\":\""
                + actionId + "\",\"billSource\":\"hdm_transferbill\",\"billNo\":\"TR-9001\",\"bsed\":\"" + bsed
                + "\",\"personId\":2001,\"employeeId\":2101,\"depEmpId\":2401,\"resultCallBackQueue\":\"" + RESULT_QUEUE
                + "\",\"appId\":\"hdm\"}");
    }

    private static JSONObject sendExternal(long actionId, String billNo) {
        // One data row for hrpi_depemp with change mode 1 keeps id 2401 while its version goes
        // from 2402 to 2403. The message also names person 2001, employee 2101 and company
        // assignment 2301.
        return send(new HPFSExternalChgRecordConsumer(), "{\"actionId\":" + actionId + ",\"bsed\":\"2025-03-01\",\"billNo\":\""
                + billNo + "\",\"billSource\":\"hdm_transferbill\",\"dataRow\":[{\"hrpi_depemp\":[{\"chgMode\":\"1\","
                + "\"idBefore\":2401,\"vidBefore\":2402,\"idAfter\":2401,\"vidAfter\":2403,\"flowType\":\"1\"}]}]"
                + ",\"personId\":2001,\"employeeId\":2101,\"cmpEmpId\":2301,\"depEmpId\":2401,\"resultCallBackQueue\":\""
                + RESULT_QUEUE + "\"}");
    }

    /** The log row the last message wrote. */
    private static DynamicObject lastLog() {
        // No filter is applied. The last element of the loaded array is taken as the row written
        // by the latest message.
        DynamicObject[] logs = new HRBaseServiceHelper("hpfs_chglog").loadDynamicObjectArray(new QFilter[0]);
        return logs[logs.length - 1];
    }

    private static DynamicObject[] records() {
        // A like "%" filter matches every non-null billno, so this returns all saved records.
        return RECORDS.loadDynamicObjectArray(new QFilter[]{new QFilter("billno", "like", "%")});
    }

    private static String entities(DynamicObject record) {
        StringBuilder text = new StringBuilder();
        // Each entry is rendered as "entity:idbefore:chgmode" with a trailing space, for example
        // "hrpi_person:2001:4". trim drops the last space, and no entries gives "".
        record.getDynamicObjectCollection("entryentity").forEach(e -> text.append(e.getString("chgentity.id"))
                .append(':').append(e.getLong("idbefore")).append(':').append(e.getString("chgmode")).append(' '));
        return text.toString().trim();
    }

    @Test
    void billSubmitModifyTerminate() {
        JSONObject reply = sendBill("1010", "1050", "2025-03-01");
        // A successful submit replies with exactly these three fields.
        assertEquals(JSON.parseObject("{\"success\":true,\"operation\":\"1010\",\"billid\":\"9001\"}"), reply);
        DynamicObject record = records()[0];
        // After submit, the record has data status "0", bill 9001, and action 1050 as both rule
        // and category. The person, employee and department assignment are each recorded with mode
        // 4.
        assertEquals("0", record.getString("datastatus"));
        assertEquals(9001L, record.getLong("bill"));
        assertEquals(1050L, record.getLong("chgrule.id"));
        assertEquals(1050L, record.getLong("chgcategory.id"));
        assertEquals("hrpi_person:2001:4 hrpi_employee:2101:4 hrpi_depemp:2401:4", entities(record));
        // The log for a successful submit has status "2" and points at the new record.
        assertEquals("2", lastLog().getString("transactionstatus"));
        assertEquals(record.getLong("id"), lastLog().getLong("chgrecord.id"));

        // Operation 1020 on the same bill changes the effective date to 2025-04-01 and does not
        // add a second record; %tF prints yyyy-MM-dd.
        assertEquals(true, sendBill("1020", "1050", "2025-04-01").getBoolean("success"));
        assertEquals(1, records().length);
        assertEquals("2025-04-01", String.format("%tF", records()[0].getDate("effecttime")));

        // Operation 1040 succeeds, echoes the operation and sets the record's data status to "3".
        reply = sendBill("1040", "1050", "2025-04-01");
        assertEquals(true, reply.getBoolean("success"));
        assertEquals("1040", reply.getString("operation"));
        assertEquals("3", records()[0].getString("datastatus"));
    }

    @Test
    void billRefusals() {
        // Unknown action 999 fails with the "change operation does not exist" message, logs status
        // "-1" and saves no record.
        JSONObject reply = sendBill("1010", "999", "2025-03-01");
        assertEquals(false, reply.getBoolean("success"));
        assertEquals("该变动操作不存在。", reply.getString("msg"));
        assertEquals("-1", lastLog().getString("transactionstatus"));
        assertEquals(0, records().length);

        sendBill("1010", "1050", "2025-03-01");
        // Submitting bill 9001 a second time is refused with the "bill already exists" message,
        // and the first record stays the only one.
        reply = sendBill("1010", "1050", "2025-03-01");
        assertEquals(false, reply.getBoolean("success"));
        assertEquals("该单据已存在，无法再次提交。", reply.getString("msg"));
        assertEquals("-1", lastLog().getString("transactionstatus"));
        assertEquals(1, records().length);
    }

    @Test
    void externalRecord() {
        JSONObject reply = sendExternal(1050L, "EX-1");
        DynamicObject record = records()[0];
        assertEquals(true, reply.getBoolean("success"));
        // The reply's data.recordId carries the id of the saved record.
        assertEquals(record.getLong("id"), reply.getJSONObject("data").getLongValue("recordId"));
        assertEquals("1", record.getString("datastatus"));
        assertEquals(1050L, record.getLong("chgcategory.id"));
        // The depemp row from dataRow comes first with mode 1. Person, employee and company
        // assignment follow with mode 4. Both the record's data status and the log status are "1".
        assertEquals("hrpi_depemp:2401:1 hrpi_person:2001:4 hrpi_employee:2101:4 hrpi_cmpemp:2301:4", entities(record));
        assertEquals("1", lastLog().getString("transactionstatus"));
    }

    @Test
    void externalOrgChangeMovesPersonFlow() {
        HRBaseServiceHelper flows = new HRBaseServiceHelper("hpfs_personflow");
        // An existing flow for assignment 2401, with flow type 1 and organisation 3102, is what
        // the external message must update.
        DynamicObject flow = flows.generateEmptyDynamicObject();
        flow.set("depemp", 2401L);
        flow.set("flowtype", "1");
        flow.set("adminorg", 3102L);
        flows.saveOne(flow);

        // Action 103000 with bill number "2501#adm" is expected to rewrite the flow's
        // organisation, flow time, history ids and long number to the values asserted below.
        assertEquals(true, sendExternal(103000L, "2501#adm").getBoolean("success"));
        flow = flows.queryOne(flow.getLong("id"));
        assertEquals(3101L, flow.getLong("adminorg.id"));
        assertEquals("2020-01-01", String.format("%tF", flow.getDate("flowtime")));
        assertEquals(3901L, flow.getLong("adminorghis.id"));
        assertEquals(3911L, flow.getLong("orglonghisid"));
        assertEquals("HQ!HQ01", flow.getString("orglongnumber"));
    }

    @Test
    void failedMessagesAreLoggedAsFailed() {
        // An unknown action fails with a data block whose recordId is 0, logs "-1" and writes no
        // record.
        JSONObject reply = sendExternal(999L, "EX-1");
        assertEquals(false, reply.getBoolean("success"));
        assertEquals(0L, reply.getJSONObject("data").getLongValue("recordId"));
        assertEquals("-1", lastLog().getString("transactionstatus"));
        assertEquals(0, records().length);

        // Unparsable text publishes no reply from either consumer but still leaves a "-1" log.
        assertNull(send(new HPFSExternalChgRecordConsumer(), "not json"));
        assertEquals("-1", lastLog().getString("transactionstatus"));
        assertNull(send(new HPFSChgRecordConsumer(), "not json"));
        assertEquals("-1", lastLog().getString("transactionstatus"));
    }
}
