/*
 * Contract for reading developer parameter config: business values by key, config rows by
 * application number, and application parameters for an app and organization.
 */
package kd.hr.hpfs.business.service.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hpfs.business.service.config.impl.DevParamConfigServiceImpl;

public interface IDevParamConfigService {

    /**
     * Returns a fresh implementation on each call; no instance is shared or cached here.
     */
    static IDevParamConfigService getInstance() {
        return new DevParamConfigServiceImpl();
    }

    /**
     * 根据key查询业务数据
     */
    public String queryBusinessValueByBusinessKey(String businessKey);

    /**
     * 根据key查询大文本业务数据
     */
    public String queryLargeBusinessValueByBusinessKey(String businessKey);

    /**
     * 根据应用编码查询开发配置
     */
    public DynamicObject[] listDevParamConfigByAppNumber(String selectFields, String appNumber);

    /**
     * 获取应用参数
     */
    Object getAppParam(String appId, Long orgId, String paramKey);
}
