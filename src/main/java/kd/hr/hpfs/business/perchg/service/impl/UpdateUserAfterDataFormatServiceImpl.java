/*
 * Builds an EmployeeModel for user sync and stores it in
 * ChgTypeIndividuation.THREAD_LOCAL_EMPLOYEEMODEL, where later code on the same thread can read
 * it. The old person is given sync type "personuserreldisable" and the new person "userupdate".
 * The parser results and source data are not read.
 */
package kd.hr.hpfs.business.perchg.service.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hpfs.business.perchg.executor.chgtype.ChgTypeIndividuation;
import kd.hr.hpfs.business.perchg.executor.util.PerChgUtils;
import kd.hr.hpfs.business.perchg.parser.ParserResult;
import kd.hr.hpfs.business.perchg.service.IAfterDataFormatPluginService;
import kd.hr.hpfs.common.model.EmployeeModel;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;

public class UpdateUserAfterDataFormatServiceImpl implements IAfterDataFormatPluginService {
    @Override
    public void performParserResult(List<ParserResult> parserResults, PerChgBizInfo bizInfo, Map<String, List<DynamicObject>> sourceData, DynamicObject chgActionInfo, DynamicObject chgRuleInfo, Map<String, String> paramMap) {
        EmployeeModel employeeModel = new EmployeeModel();
        employeeModel.setOldPersonId(bizInfo.getOldPersonId());
        employeeModel.setOldSyncType("personuserreldisable");
        // 跳过person插入的情况说明新旧任职数据全部更新到老人员身份下
        if (PerChgUtils.skipCreateNewPerson(bizInfo)) {
            employeeModel.setNewPersonId(bizInfo.getOldPersonId());
        } else {
            employeeModel.setNewPersonId(bizInfo.getNewPersonId());
        }
        employeeModel.setSyncType("userupdate");
        // This replaces any model already set on the current thread, and nothing here clears it
        // afterwards.
        ChgTypeIndividuation.THREAD_LOCAL_EMPLOYEEMODEL.set(employeeModel);
    }
}
