// Stand-in for the history model controller: finds the later events on the objects of an event and
// revokes an event, from the bookkeeping the HRPI history save stand-in keeps (HisEventBook), on the
// rows of the in-memory store.
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationListBo;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventParam;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventResult;
import kd.hr.hbp.business.domain.model.newhismodel.event.result.LaterEventBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hrmp.hrpi.business.domian.service.impl.HisEventBook;

public class HisModelController {

    private static final HisModelController INSTANCE = new HisModelController();

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    /**
     * The events saved after the given one that touch its objects (or objects of such events),
     * latest first; none for an unknown or revoked event.
     */
    public HrApiResponse<HisSearchLaterEventResult> searchLaterEvent(HisSearchLaterEventParam param) {
        if (param.getEventId() == null) {
            return HrApiResponse.fail("eventId is empty");
        }
        List<LaterEventBo> later = new ArrayList<>();
        HisEventBook.laterEvents(param.getEventId()).forEach(eventId -> later.add(new LaterEventBo(eventId)));
        HisSearchLaterEventResult result = new HisSearchLaterEventResult();
        result.setLaterEventBoList(later.toArray(new LaterEventBo[0]));
        return HrApiResponse.success(result);
    }

    /**
     * Revokes an event: objects it created are kept as deleted rows (data status "-2"), objects it changed get their previous data
     * back on the current row, and the version rows it added are dropped. Refused while later events
     * on the same objects remain; an unknown or already revoked event is answered as a failure.
     */
    public Object revocationEvent(HisTransRevocationListBo bo) {
        Long eventId = bo.getEventId();
        List<HisEventBook.Change> changes = eventId == null ? Collections.emptyList() : HisEventBook.changes(eventId);
        if (changes.isEmpty()) {
            return HrApiResponse.fail("no data saved by event " + eventId);
        }
        List<Long> later = HisEventBook.laterEvents(eventId);
        if (!later.isEmpty()) {
            return HrApiResponse.fail("later events on the same data must be revoked first: " + later);
        }
        List<HisEventBook.Change> reversed = new ArrayList<>(changes);
        Collections.reverse(reversed);
        for (HisEventBook.Change change : reversed) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(change.entity);
            List<Long> dropped = new ArrayList<>();
            dropped.add(change.vid);
            if (change.snapshotVid != 0L) {
                dropped.add(change.snapshotVid);
            }
            if (change.created) {
                DynamicObject created = helper.loadSingle(change.boid);
                created.set("datastatus", "-2");
                created.set("iscurrentversion", false);
                helper.updateDataOne(created);
            } else {
                helper.updateDataOne(change.previous);
            }
            helper.deleteByFilter(new QFilter[]{new QFilter("id", "in", dropped)});
        }
        HisEventBook.remove(eventId);
        return HrApiResponse.success(eventId);
    }
}
