// Stand-in for the platform's message-queue factory: publishers put messages on an in-memory queue
// per queue name (the region is not used), which MQFactory.getQueue(name) gives to readers.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private static final Map<String, List<Object>> QUEUES = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    /**
     * The messages published to a queue so far, oldest first (the live list: readers may clear it).
     */
    public static List<Object> getQueue(String queueName) {
        return QUEUES.computeIfAbsent(queueName, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public MessagePublisher createSimplePublisher(String region, String queueName) {
        List<Object> queue = getQueue(queueName);
        return new MessagePublisher() {

            @Override
            public void publish(Object message) {
                queue.add(message);
            }

            @Override
            public void close() {
            }
        };
    }
}
