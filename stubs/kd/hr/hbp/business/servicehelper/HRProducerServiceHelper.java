// Stand-in for the platform's message-centre producer: each published action is recorded on an
// in-memory list that tests and the example read.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HRProducerServiceHelper {

    private static final List<Map<String, Object>> PUBLISHED = Collections.synchronizedList(new ArrayList<>());

    public static void publishAction(Map<String, Object> messageParams) {
        PUBLISHED.add(messageParams);
    }

    /** The actions published so far, oldest first; the live list, so a test may clear it. */
    public static List<Map<String, Object>> getPublishedActions() {
        return PUBLISHED;
    }
}
