// Stand-in for the history model's later-event search request: the event and the app id of its
// event group.
package kd.hr.hbp.business.domain.model.newhismodel.event;

import java.io.Serializable;

public class HisSearchLaterEventParam implements Serializable {

    private Long eventId;

    private String resisterEventGroupAppId;

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public void setResisterEventGroupAppId(String resisterEventGroupAppId) {
        this.resisterEventGroupAppId = resisterEventGroupAppId;
    }
}
