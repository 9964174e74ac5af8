package kd.hr.hpfs.business.perchg.common;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * mq工具类
 */
public class MQHelper {
    private static final Log LOG = LogFactory.getLog(MQHelper.class);

    /**
     * 发布消息
     *
     * @param msg   消息
     * @param queueName 消息队列
     */
    public static void publish(String msg, String queueName){
        MessagePublisher publisher;
        // Only this one queue is published under the "hrmp" region; all other queues use "hr".
        if (HRStringUtils.equals("kd.hrmp.hrpi.attachrevision.queue", queueName)) {
            publisher = MQFactory.get().createSimplePublisher("hrmp", queueName);
        }else {
            publisher = MQFactory.get().createSimplePublisher("hr", queueName);
        }
        // A publish failure is logged and passed on to the caller, which records it; the finally
        // block always closes the publisher.
        try {
            publisher.publish(msg);
        } catch (Exception e) {
            LOG.error("MQHelper.publish:", e);
            throw e;
        } finally {
            publisher.close();
        }
    }
}
