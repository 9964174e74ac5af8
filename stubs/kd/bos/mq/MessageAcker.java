// Stand-in for the platform's message acknowledger: records which message ids were acknowledged
// and which were discarded.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;

public class MessageAcker {

    private final List<String> acked = new ArrayList<>();

    private final List<String> discarded = new ArrayList<>();

    public void ack(String messageId) {
        acked.add(messageId);
    }

    public void discard(String messageId) {
        discarded.add(messageId);
    }

    public List<String> getAcked() {
        return acked;
    }

    public List<String> getDiscarded() {
        return discarded;
    }
}
