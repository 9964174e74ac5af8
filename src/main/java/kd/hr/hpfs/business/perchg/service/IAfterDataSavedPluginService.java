package kd.hr.hpfs.business.perchg.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hpfs.business.perchg.parser.ParserResult;
import kd.hr.hpfs.common.perchg.PerChgBizOperateType;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizResult;

/**
 * 数据保存后插件：变动保存成功后执行。实现类需有公共无参构造器
 */
public interface IAfterDataSavedPluginService {

    /**
     * @param bizResult     变动结果
     * @param bizInfo       变动业务信息
     * @param operateType   操作类型
     * @param chgActionInfo 变动事务
     * @param parserResults 已保存的解析结果
     * @param paramMap      指南中配置的插件参数
     */
    void afterDataSaved(PerChgBizResult bizResult, PerChgBizInfo bizInfo, PerChgBizOperateType operateType, DynamicObject chgActionInfo,
                        List<ParserResult> parserResults, Map<String, String> paramMap);
}
