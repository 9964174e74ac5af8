// Stand-in for the platform's application parameter key: the app and the organisation.
package kd.bos.entity.param;

import java.io.Serializable;

public class AppParam implements Serializable {

    private String appId;

    private Long orgId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
