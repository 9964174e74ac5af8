package kd.hr.hpfs.business.perchg.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;

/**
 * 数据查询后插件：在解析前调整源数据。实现类需有公共无参构造器
 */
public interface IAfterDataQueryPluginService {

    /**
     * @param sourceData 实体编码 -> 源数据
     * @param bizInfo    变动业务信息
     * @param paramMap   指南中配置的插件参数
     */
    void formatSourceData(Map<String, List<DynamicObject>> sourceData, PerChgBizInfo bizInfo, Map<String, String> paramMap);
}
