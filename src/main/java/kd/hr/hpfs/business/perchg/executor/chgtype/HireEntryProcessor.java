/*
 * Implements ChgTypeProcessor for the general hire change type with an empty postProcess, so
 * calling it after a successful change has no effect.
 */
package kd.hr.hpfs.business.perchg.executor.chgtype;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hpfs.business.perchg.parser.ParserResult;
import kd.hr.hpfs.common.perchg.PerChgBizOperateType;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;

/**
 * 通用入职业务类型处理器
 */
public class HireEntryProcessor implements ChgTypeProcessor{
    private static final Log LOGGER = LogFactory.getLog(HireEntryProcessor.class);

    /**
     * Takes the change info, operation type, action record and parse results and returns without
     * reading any of them.
     */
    @Override
    public void postProcess(PerChgBizInfo bizInfo, PerChgBizOperateType operateType, DynamicObject chgActionInfo, List<ParserResult> parserResults){
    }
}
