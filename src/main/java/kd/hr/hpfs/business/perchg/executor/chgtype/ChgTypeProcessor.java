package kd.hr.hpfs.business.perchg.executor.chgtype;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hpfs.business.perchg.parser.ParserResult;
import kd.hr.hpfs.common.perchg.PerChgBizOperateType;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;

/**
 * Hook for extra work specific to a change type, run after a change succeeds.
 */
public interface ChgTypeProcessor {

    /**
     * 变动成功后的后置处理
     * @param bizInfo 变动流程信息
     * @param operateType 操作类型
     * @param chgActionInfo 变动动作信息
     * @param parserResults 解析结果
     */
    void postProcess(PerChgBizInfo bizInfo, PerChgBizOperateType operateType, DynamicObject chgActionInfo, List<ParserResult> parserResults);
}
