package kd.hr.hpfs.business.perchg.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.ChangeMessages;
import kd.hr.hpfs.business.perchg.common.ChgLogHelper;

class ScheduleOnbrdPerchgTaskTest {

    @BeforeEach
    void setUp() {
        ChangeMessages.reset();
        ChangeMessages.transferBill(5001L);
        // A message received but never processed: its log stays at status "0".
        ChgLogHelper.writeLogAfterReceive(ChangeMessages.transferMessage(5001L), "HPFSPersonChgOnbrdConsumer");
        ChgLogHelper.LOG_ID_THREAD_LOCAL.remove();
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("hpfs_skip_onbrd_perchg");
    }

    private static String logStatus() {
        return new HRBaseServiceHelper("hpfs_chglog").query("", new QFilter[]{
                new QFilter("consumer", "=", "HPFSPersonChgOnbrdConsumer")})[0].getString("transactionstatus");
    }

    private static long departmentOf2401() {
        DynamicObject depemp = new HRBaseServiceHelper("hrpi_depemp").loadSingle(2401L);
        return depemp.getLong("adminorg.id");
    }

    @Test
    void replaysPendingMessageUntilNoneIsLeft() {
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new ScheduleOnbrdPerchgTask().execute(RequestContext.get(), new HashMap<>()));
        assertEquals("1", logStatus());
        assertEquals(3102L, departmentOf2401());
    }

    @Test
    void skipPropertyLeavesPendingMessage() {
        System.setProperty("hpfs_skip_onbrd_perchg", "true");
        new ScheduleOnbrdPerchgTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals("0", logStatus());
        assertEquals(3101L, departmentOf2401());
    }
}
