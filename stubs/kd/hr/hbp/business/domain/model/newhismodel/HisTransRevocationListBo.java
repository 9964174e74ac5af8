// Stand-in for the history model's revocation request: the event to revoke and the app id of its
// event group.
package kd.hr.hbp.business.domain.model.newhismodel;

import java.io.Serializable;

public class HisTransRevocationListBo implements Serializable {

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
