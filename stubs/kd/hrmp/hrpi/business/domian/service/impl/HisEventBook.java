// Stand-in bookkeeping of the HRPI history save: per event id, in the order the events were saved,
// what the event created, so that the history-model controller stand-in can find later events on the
// same objects and revoke an event. An event counts only while one of its version rows is still in
// the store, so events of a store that was reset are ignored.
package kd.hrmp.hrpi.business.domian.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class HisEventBook {

    /** What saving one row did to one business object. */
    public static final class Change {

        /** Entity number. */
        public final String entity;

        /** Business object id (the current row's id). */
        public final long boid;

        /** True when the event created the business object. */
        public final boolean created;

        /** The version row the event added. */
        public final long vid;

        /** A version row added to keep the previous data, or 0. */
        public final long snapshotVid;

        /** A copy of the current row before the event, null when the event created the object. */
        public final DynamicObject previous;

        public Change(String entity, long boid, boolean created, long vid, long snapshotVid, DynamicObject previous) {
            this.entity = entity;
            this.boid = boid;
            this.created = created;
            this.vid = vid;
            this.snapshotVid = snapshotVid;
            this.previous = previous;
        }

        String object() {
            return entity + "#" + boid;
        }
    }

    private static final Map<Long, List<Change>> EVENTS = new LinkedHashMap<>();

    private HisEventBook() {
    }

    public static synchronized void record(long eventId, Change change) {
        EVENTS.computeIfAbsent(eventId, key -> new ArrayList<>()).add(change);
    }

    /** The changes of an event still in the store, in the order they were made; empty if none. */
    public static synchronized List<Change> changes(long eventId) {
        List<Change> changes = EVENTS.get(eventId);
        if (changes == null) {
            return Collections.emptyList();
        }
        for (Change change : changes) {
            if (new HRBaseServiceHelper(change.entity).loadSingle(change.vid) != null) {
                return new ArrayList<>(changes);
            }
        }
        EVENTS.remove(eventId);
        return Collections.emptyList();
    }

    /**
     * The events saved after this one that touch its objects, or objects of such events, latest
     * first: the order in which they can be revoked.
     */
    public static synchronized List<Long> laterEvents(long eventId) {
        List<Long> later = new ArrayList<>();
        Set<String> objects = new HashSet<>();
        changes(eventId).forEach(change -> objects.add(change.object()));
        if (objects.isEmpty()) {
            return later;
        }
        boolean after = false;
        for (Long id : new ArrayList<>(EVENTS.keySet())) {
            if (id == eventId) {
                after = true;
                continue;
            }
            if (!after) {
                continue;
            }
            List<Change> changes = changes(id);
            if (changes.stream().anyMatch(change -> objects.contains(change.object()))) {
                changes.forEach(change -> objects.add(change.object()));
                later.add(0, id);
            }
        }
        return later;
    }

    public static synchronized void remove(long eventId) {
        EVENTS.remove(eventId);
    }
}
