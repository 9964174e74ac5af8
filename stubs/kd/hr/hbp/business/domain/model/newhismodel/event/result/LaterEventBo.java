// Stand-in for one later event found by the history model's later-event search.
package kd.hr.hbp.business.domain.model.newhismodel.event.result;

import java.io.Serializable;

public class LaterEventBo implements Serializable {

    private Long eventId;

    public LaterEventBo() {
    }

    public LaterEventBo(Long eventId) {
        this.eventId = eventId;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }
}
