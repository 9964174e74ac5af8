/*
 * Serves as the default after-format plugin. It only logs the bill id and the number of parser
 * results and leaves the list, the source data and the other arguments untouched.
 */
package kd.hr.hpfs.business.perchg.service.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hpfs.business.perchg.parser.ParserResult;
import kd.hr.hpfs.business.perchg.service.IAfterDataFormatPluginService;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;

/**
 * 默认的数据格式化后插件，在指南插件之后执行，参数为null；不改变解析结果
 */
public class HdmAfterDataFormatPluginServiceImpl implements IAfterDataFormatPluginService {

    private static final Log LOGGER = LogFactory.getLog(HdmAfterDataFormatPluginServiceImpl.class);

    @Override
    public void performParserResult(List<ParserResult> parserResults, PerChgBizInfo bizInfo, Map<String, List<DynamicObject>> sourceData,
                                    DynamicObject chgActionInfo, DynamicObject chgRuleInfo, Map<String, String> paramMap) {
        // A null result list is logged as size 0 rather than failing, but bizInfo must be
        // non-null.
        LOGGER.info("HdmAfterDataFormatPluginServiceImpl#performParserResult billId:{}, parserResults size:{}", bizInfo.getBillId(),
                parserResults == null ? 0 : parserResults.size());
    }
}
