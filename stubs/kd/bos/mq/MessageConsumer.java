// Stand-in for the platform's message consumer: the platform hands each message of a queue to
// onMessage, with its id, whether it is a redelivery, and the acker to confirm or drop it.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
