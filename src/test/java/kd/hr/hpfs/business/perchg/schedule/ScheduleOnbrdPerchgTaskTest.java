/*
 * Tests ScheduleOnbrdPerchgTask, which replays messages whose logs were written on receipt but
 * never processed. setUp writes three such logs for HPFSPersonChgOnbrdConsumer: transfers 5001 and
 * 5002, then a message that names no bill. One test runs the task and expects both transfers
 * applied and the billless message failed. The other sets the hpfs_skip_onbrd_perchg system
 * property and expects all three logs left at "0". tearDown clears that property because system
 * properties are shared across the whole JVM.
 */
package kd.hr.hpfs.business.perchg.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.ChangeMessages;
import kd.hr.hpfs.business.perchg.common.ChgLogHelper;

class ScheduleOnbrdPerchgTaskTest {

    @BeforeEach
    void setUp() {
        ChangeMessages.reset();
        // Messages received but never processed: their logs stay at status "0". The last one names no bill.
        for (long billId : new long[]{5001L, 5002L}) {
            ChangeMessages.transferBill(billId);
            ChgLogHelper.writeLogAfterReceive(ChangeMessages.transferMessage(billId), "HPFSPersonChgOnbrdConsumer");
        }
        ChgLogHelper.writeLogAfterReceive("{\"operatetype\":2,\"billdata\":{\"bizInfoList\":[{\"actionId\":1050}],\"resultCallBackQueue\":\""
                + ChangeMessages.RESULT_QUEUE + "\"}}", "HPFSPersonChgOnbrdConsumer");
        // Removes the per-thread log id left by the writes above so each test starts with it empty
        // on this thread.
        ChgLogHelper.LOG_ID_THREAD_LOCAL.remove();
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("hpfs_skip_onbrd_perchg");
    }

    private static List<String> logStatuses() {
        // Sorting by id puts the statuses in the order the logs were written in setUp.
        return Arrays.stream(new HRBaseServiceHelper("hpfs_chglog").query("", new QFilter[]{
                new QFilter("consumer", "=", "HPFSPersonChgOnbrdConsumer")}))
                .sorted(Comparator.comparingLong(log -> log.getLong("id")))
                .map(log -> log.getString("transactionstatus")).collect(Collectors.toList());
    }

    private static long departmentOf2401() {
        return new HRBaseServiceHelper("hrpi_depemp").loadSingle(2401L).getLong("adminorg.id");
    }

    @Test
    void replaysPendingMessageUntilNoneIsLeft() {
        // The timeout fails the test if replay does not finish within 20 seconds.
        // assertTimeoutPreemptively runs the task on a separate thread.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new ScheduleOnbrdPerchgTask().execute(RequestContext.get(), new HashMap<>()));
        // Both transfers end at "1" and the billless message ends at "-1". Only the two transfers
        // publish replies, and 2401 moves to organisation 3102.
        assertEquals(Arrays.asList("1", "1", "-1"), logStatuses());
        assertEquals(2, MQFactory.getQueue(ChangeMessages.RESULT_QUEUE).size());
        assertEquals(3102L, departmentOf2401());
    }

    @Test
    void skipPropertyLeavesPendingMessage() {
        // With this property set, the task leaves every log at "0" and 2401 at organisation 3101.
        System.setProperty("hpfs_skip_onbrd_perchg", "true");
        new ScheduleOnbrdPerchgTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(Arrays.asList("0", "0", "0"), logStatuses());
        assertEquals(3101L, departmentOf2401());
    }
}
