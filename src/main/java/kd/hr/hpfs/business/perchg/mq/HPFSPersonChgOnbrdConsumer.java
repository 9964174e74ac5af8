/*
 * Handles one person change message: logs the raw text under this consumer's name, runs the change
 * through MserviceService, then acknowledges it.
 */
package kd.hr.hpfs.business.perchg.mq;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.hr.hpfs.business.perchg.common.ChgLogHelper;
import kd.hr.hpfs.business.perchg.executor.MserviceService;

/**
 * 人员变动消息消费者：收到消息先记日志，再执行变动
 */
public class HPFSPersonChgOnbrdConsumer implements MessageConsumer {

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        String msg = (String) message;
        ChgLogHelper.writeLogAfterReceive(msg, "HPFSPersonChgOnbrdConsumer");
        // The ack is reached only when this call returns normally.
        MserviceService.getInstance().execute(msg);
        acker.ack(messageId);
    }
}
