/*
 * Reads rows of hpfs_devparamconfig through one shared static helper: either one full row by
 * business key, or chosen fields under a caller's filter.
 */
package kd.hr.hpfs.business.domain.repository.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 开发参数配置操作类
 */
public class DevParamConfigRepository {

    /**
     * Built once when the class loads and used by both methods.
     */
    private static final HRBaseServiceHelper DEV_PARAM_CONFIG_HELPER = new HRBaseServiceHelper("hpfs_devparamconfig");

    /**
     * 按业务键查询配置，不存在时为null
     */
    public static DynamicObject queryConfigByBusinessKey(String businessKey) {
        return DEV_PARAM_CONFIG_HELPER.loadDynamicObject(new QFilter[]{new QFilter("businesskey", "=", businessKey)});
    }

    public static DynamicObject[] listDevParamConfig(String selectFields, QFilter qFilter) {
        return DEV_PARAM_CONFIG_HELPER.query(selectFields, new QFilter[]{qFilter});
    }
}
