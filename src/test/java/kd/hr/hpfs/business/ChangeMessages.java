package kd.hr.hpfs.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.perchg.mq.HPFSPersonChgOnbrdConsumer;

/**
 * Test input: bills and change messages for the preset person 2001 (employee 2101, company
 * assignment 2301, department assignment 2401 in org 3101 on position 3201).
 */
public final class ChangeMessages {

    public static final String RESULT_QUEUE = "hpfs_test_result";

    private ChangeMessages() {
    }

    /** A fresh store and result queue. */
    public static void reset() {
        // Clears the store and result queue so that each test starts without data left by another.
        DataStore.reset();
        MQFactory.getQueue(RESULT_QUEUE).clear();
    }

    /** Saves a transfer bill of person 2001 to org 3102, position 3202, effective 2025-03-01. */
    public static void transferBill(long billId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hdm_transferbill");
        DynamicObject bill = helper.generateEmptyDynamicObject();
        bill.set("id", billId);
        bill.set("billno", "TR-" + billId);
        bill.set("person", 2001L);
        bill.set("employee", 2101L);
        bill.set("depemp", 2401L);
        bill.set("aorg", 3102L);
        bill.set("aposition", 3202L);
        bill.set("apositiontype", "1");
        bill.set("effectdate", "2025-03-01");
        helper.saveOne(bill);
    }

    /** The transfer message (action 1050, event 1050) of a transfer bill. */
    public static String transferMessage(long billId) {
        // bsed matches the bill's effective date. The old ids are those of the preset person, and
        // oldErfileId 2601 is given only here.
        return "{\"operatetype\":2,\"billdata\":{\"bizInfoList\":[{\"billId\":" + billId
                + ",\"billSource\":\"hdm_transferbill\",\"billNo\":\"TR-" + billId + "\",\"actionId\":1050,\"bsed\":\"2025-03-01\""
                + ",\"dataRow\":{\"hdm_transferbill\":[" + billId + "]},\"oldPersonId\":2001,\"oldEmployeeId\":2101"
                + ",\"oldComempId\":2301,\"oldDepempId\":2401,\"oldErfileId\":2601}],\"resultCallBackQueue\":\"" + RESULT_QUEUE + "\",\"appId\":\"hdm\"}}";
    }

    /** Saves an onboarding bill of a new person named name with employee number number, into org 3101, position 3201. */
    public static void hireBill(long billId, String name, String number) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hom_onbrdbill");
        DynamicObject bill = helper.generateEmptyDynamicObject();
        bill.set("id", billId);
        bill.set("billno", "ON-" + billId);
        bill.set("name", name);
        bill.set("employeeno", number);
        bill.set("acompany", 3001L);
        bill.set("aadminorg", 3101L);
        bill.set("aposition", 3201L);
        bill.set("apositiontype", "1");
        bill.set("effectdate", "2025-02-01");
        helper.saveOne(bill);
    }

    /** The hire message (action 1010, event 1010) of an onboarding bill; oldIds gives the former person and employee of a rehire. */
    public static String hireMessage(long billId, long... oldIds) {
        // When old ids are given, they must be two: person first, then employee. Passing a single
        // value throws ArrayIndexOutOfBoundsException.
        String old = oldIds.length == 0 ? "" : ",\"oldPersonId\":" + oldIds[0] + ",\"oldEmployeeId\":" + oldIds[1];
        return "{\"operatetype\":2,\"billdata\":{\"bizInfoList\":[{\"billId\":" + billId
                + ",\"billSource\":\"hom_onbrdbill\",\"billNo\":\"ON-" + billId + "\",\"actionId\":1010,\"bsed\":\"2025-02-01\""
                + ",\"dataRow\":{\"hom_onbrdbill\":[" + billId + "]}" + old + "}],\"resultCallBackQueue\":\"" + RESULT_QUEUE
                + "\",\"appId\":\"hom\"}}";
    }

    /** Sends a message through the person-change consumer, as the platform's queue does. */
    public static void send(String msg) {
        // Calls the consumer directly, in the calling thread, with no queue in between.
        new HPFSPersonChgOnbrdConsumer().onMessage(msg, "msg", false, new MessageAcker());
    }

    /** Saves a row of entity (row id, or a new row when id is 0) with the given field, value pairs set. */
    public static DynamicObject put(String entity, long id, Object... fieldValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        // An id of 0 builds a new row. Any other id loads that row, and only the given fields are
        // overwritten.
        DynamicObject row = id == 0L ? helper.generateEmptyDynamicObject() : helper.loadSingle(id);
        // Pairs are read two at a time. An odd count throws ArrayIndexOutOfBoundsException, and a
        // field name that is not a String throws ClassCastException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        helper.saveOne(row);
        return row;
    }

    /** Saves a transfer bill and applies it through the consumer. */
    public static void applyTransfer(long billId) {
        // The bill is saved before the message is sent, because the message names the bill only by
        // id.
        transferBill(billId);
        send(transferMessage(billId));
    }
}
