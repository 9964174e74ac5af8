package kd.hr.hpfs.business.perchg.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hpfs.business.perchg.parser.ParserResult;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;

/**
 * 数据格式化后插件：在保存前调整解析结果。实现类需有公共无参构造器
 */
public interface IAfterDataFormatPluginService {

    /**
     * @param parserResults 解析结果，可增删改
     * @param bizInfo       变动业务信息
     * @param sourceData    实体编码 -> 源数据
     * @param chgActionInfo 变动事务
     * @param chgRuleInfo   变动规则
     * @param paramMap      指南中配置的插件参数；默认插件为null
     */
    void performParserResult(List<ParserResult> parserResults, PerChgBizInfo bizInfo, Map<String, List<DynamicObject>> sourceData,
                             DynamicObject chgActionInfo, DynamicObject chgRuleInfo, Map<String, String> paramMap);
}
