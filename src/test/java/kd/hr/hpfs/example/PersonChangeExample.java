/*
 * Runs as a plain main method rather than a test. It builds transfer bill 5001, hands its message
 * straight to HPFSPersonChgOnbrdConsumer, then prints the rows the queries find. It shows the
 * versions of assignment 2401, the change record of the bill with its entries, the bill's change
 * logs, and what sits on the result queue.
 */
package kd.hr.hpfs.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.ChangeMessages;
import kd.hr.hpfs.business.perchg.mq.HPFSPersonChgOnbrdConsumer;

/**
 * Example: does the platform's part of one person change. It loads the store (preset settings and
 * person 2001), saves a transfer bill moving person 2001 to org 3102, position 3202, sends its
 * change message through the person-change consumer, and prints what the module wrote.
 */
public final class PersonChangeExample {

    private PersonChangeExample() {
    }

    public static void main(String[] args) {
        ChangeMessages.reset();
        ChangeMessages.transferBill(5001L);
        // The consumer is invoked on this thread, not through a queue, and it is given a new acker
        // and the message key "example-1".
        new HPFSPersonChgOnbrdConsumer().onMessage(ChangeMessages.transferMessage(5001L), "example-1", false, new MessageAcker());

        System.out.println("\n== Department assignment 2401, current row and versions");
        // Filtering by boid 2401 lists every version of the assignment, both the preset rows and
        // any the consumer wrote, which iscurrentversion tells apart. %tF prints a date as
        // year-month-day, and a null date prints "null".
        for (DynamicObject row : query("hrpi_depemp", new QFilter("boid", "=", 2401L))) {
            System.out.printf("id %d current %s org %s position %s from %tF sourcevid %d%n", row.getLong("id"),
                    row.getBoolean("iscurrentversion"), row.getString("adminorg.name"), row.getString("position.name"),
                    row.getDate("bsed"), row.getLong("sourcevid"));
        }
        System.out.println("== Change record");
        for (DynamicObject record : query("hpfs_chgrecord", new QFilter("bill", "=", 5001L))) {
            System.out.printf("id %d action %s status %s effective %tF%n", record.getLong("id"),
                    record.getString("chgaction.name"), record.getString("datastatus"), record.getDate("effecttime"));
            // Each entry is one changed entity, with its change mode, its ids before and after,
            // and the version id after.
            for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                System.out.printf("  %s mode %s %d -> %d (version %d)%n", entry.getString("chgentity.id"),
                        entry.getString("chgmode"), entry.getLong("idbefore"), entry.getLong("idafter"), entry.getLong("vidafter"));
            }
        }
        System.out.println("== Change log");
        for (DynamicObject log : query("hpfs_chglog", new QFilter("billid", "=", 5001L))) {
            System.out.printf("id %d consumer %s status %s%n", log.getLong("id"), log.getString("consumer"), log.getString("transactionstatus"));
        }
        System.out.println("== Callback message");
        // Prints each item on the result queue with its toString.
        MQFactory.getQueue(ChangeMessages.RESULT_QUEUE).forEach(System.out::println);
    }

    private static DynamicObject[] query(String entity, QFilter filter) {
        // Every query here takes exactly one filter and passes an empty string as its first
        // argument.
        return new HRBaseServiceHelper(entity).query("", new QFilter[]{filter});
    }
}
