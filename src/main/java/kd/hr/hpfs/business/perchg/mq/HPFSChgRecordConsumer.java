/*
 * Handles one message: logs the raw text under this consumer's name, runs the bill change-record
 * executor on it, then acknowledges it.
 */
package kd.hr.hpfs.business.perchg.mq;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.hr.hpfs.business.perchg.common.ChgLogHelper;
import kd.hr.hpfs.business.perchg.executor.service.ChgRecordExecutorService;

/**
 * 单据变动记录消息消费者：收到消息先记日志，再写变动记录
 */
public class HPFSChgRecordConsumer implements MessageConsumer {

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        String msg = (String) message;
        ChgLogHelper.writeLogAfterReceive(msg, "HPFSChgRecordConsumer");
        ChgRecordExecutorService.getInstance().executeMsg(msg);
        // The ack runs only if logging and execution return normally. An exception from either
        // leaves the message unacknowledged.
        acker.ack(messageId);
    }
}
