// Stand-in for the platform's message acknowledger: confirms a delivered message; with the in-memory
// queues there is nothing to redeliver, so it is a no-op.
package kd.bos.mq;

public class MessageAcker {

    public void ack(String messageId) {
    }
}
