// Stand-in for the history model's later-event search answer: the later events, latest first.
package kd.hr.hbp.business.domain.model.newhismodel.event;

import java.io.Serializable;

import kd.hr.hbp.business.domain.model.newhismodel.event.result.LaterEventBo;

public class HisSearchLaterEventResult implements Serializable {

    private LaterEventBo[] laterEventBoList;

    public LaterEventBo[] getLaterEventBoList() {
        return laterEventBoList;
    }

    public void setLaterEventBoList(LaterEventBo[] laterEventBoList) {
        this.laterEventBoList = laterEventBoList;
    }
}
