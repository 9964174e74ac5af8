/*
 * Serves developer parameter config values through a read-through application cache. A key's
 * config row is loaded from the repository, stored as a Base64-serialized object, and later reads
 * pick one field from the cached copy. Listings by application number and application parameter
 * lookups bypass this cache.
 */
package kd.hr.hpfs.business.service.config.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hpfs.business.domain.repository.config.DevParamConfigRepository;
import kd.hr.hpfs.business.service.config.IDevParamConfigService;

import org.apache.commons.lang3.StringUtils;

public class DevParamConfigServiceImpl implements IDevParamConfigService {

    @Override
    public String queryBusinessValueByBusinessKey(String businessKey) {
        return getDevParamConfigByBusinessKey(businessKey,"businessvalue");
    }

    @Override
    public String queryLargeBusinessValueByBusinessKey(String businessKey) {
        return getDevParamConfigByBusinessKey(businessKey,"largebusinessvalue_tag");
    }


    /**
     * queryValue names the field to read. Both public lookups share one cache entry per business
     * key, so reading either field caches the whole row.
     */
    private String getDevParamConfigByBusinessKey(String businessKey ,String queryValue){
        IHRAppCache ihrAppCache = HRAppCache.get("hpfs:DevelopParamConfig");
        String cache = ihrAppCache.get(businessKey, String.class);
        // A blank or undecodable cache entry falls through to the repository query below.
        if(StringUtils.isNotBlank(cache)){
            DynamicObject cacheObject = (DynamicObject) SerializationUtils.deSerializeFromBase64(cache);
            if(cacheObject != null){
                return  cacheObject.getString(queryValue);
            }
        }
        DynamicObject configObject = DevParamConfigRepository.queryConfigByBusinessKey(businessKey);
        // Caches the row before returning so the next call for this key can skip the repository.
        ihrAppCache.put(businessKey,SerializationUtils.serializeToBase64(configObject));
        // A missing config row yields an empty string rather than null.
        return configObject == null ? "":configObject.getString(queryValue);
    }

    @Override
    public DynamicObject[] listDevParamConfigByAppNumber(String selectFields, String appNumber) {
        QFilter qFilter = new QFilter("app.number", "=", appNumber);
        return DevParamConfigRepository.listDevParamConfig(selectFields, qFilter);
    }

    @Override
    public Object getAppParam(String appId, Long orgId, String paramKey) {
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(orgId);
        return SystemParamServiceHelper.loadAppParameterFromCache(apm, paramKey);
    }
}
