/*
 * Mutable bean holding the bills of one change message, plus where and for which app to report
 * results; fields start null and are set only by setters.
 */
package kd.sdk.hr.hpfs.business.perchg.bizentity;

import java.util.List;

/**
 * 人员变动消息参数（消息中 billdata 的内容），由 JSON 解析而来。
 */
public class PerChgParam {

    /**
     * Not defaulted, so a message without bizInfoList leaves it null rather than empty.
     */
    private List<PerChgBizInfo> bizInfoList;

    /**
     * 结果回调队列名，为空时不回调
     */
    private String resultCallBackQueue;

    /**
     * 第三方应用id
     */
    private String appId;

    public List<PerChgBizInfo> getBizInfoList() {
        return bizInfoList;
    }

    public void setBizInfoList(List<PerChgBizInfo> bizInfoList) {
        this.bizInfoList = bizInfoList;
    }

    public String getResultCallBackQueue() {
        return resultCallBackQueue;
    }

    public void setResultCallBackQueue(String resultCallBackQueue) {
        this.resultCallBackQueue = resultCallBackQueue;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
