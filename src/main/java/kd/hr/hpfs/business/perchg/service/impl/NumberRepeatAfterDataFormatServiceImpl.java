/*
 * After parsing, switches a new hire over to the numbers of a matching former employee when one is
 * found. performParserResult skips changes for which no new person is created, optionally
 * validates a repeated-number setting on the bill, and then asks GenerateReplaceNumberHelper for
 * the former employee. assembleNumberUpdateData publishes that model on a thread-local and records
 * the old person id on the change info. It then replaces numbers in hrpi_employee, hrpi_empentrel
 * and each entity the helper lists, passing the new empnumber taken from the hrpi_empentrel
 * result.
 */
package kd.hr.hpfs.business.perchg.service.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.perchg.executor.chgtype.ChgTypeIndividuation;
import kd.hr.hpfs.business.perchg.executor.util.PerChgUtils;
import kd.hr.hpfs.business.perchg.parser.ParserResult;
import kd.hr.hpfs.business.perchg.service.IAfterDataFormatPluginService;
import kd.hr.hpfs.business.service.repeatnumber.GenerateReplaceNumberHelper;
import kd.hr.hpfs.common.model.PreEmployeeModel;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.hr.hpfs.common.constants.PerModelConstants;

/**
 * 数据格式化后，按前员工信息替换各实体中的编号
 */
public class NumberRepeatAfterDataFormatServiceImpl implements IAfterDataFormatPluginService, PerModelConstants {
    private final static Log LOGGER = LogFactory.getLog(NumberRepeatAfterDataFormatServiceImpl.class);

    @Override
    public void performParserResult(List<ParserResult> parserResults, PerChgBizInfo bizInfo,
                                    Map<String, List<DynamicObject>> sourceData,
                                    DynamicObject chgActionInfo, DynamicObject chgRuleInfo,
                                    Map<String, String> paramMap) {


        // Changes for which PerChgUtils reports that no new person is created are left untouched.
        if (PerChgUtils.skipCreateNewPerson(bizInfo)) {
            LOGGER.info("ReplacePreNumberAfterDataFormatServiceImpl#performParserResult skipCreateNewPerson, the plugin execute end");
            return;
        }

        GenerateReplaceNumberHelper instance = GenerateReplaceNumberHelper.getInstance();
        PreEmployeeModel preEmployeeModel = null;

        // Without a repeatednumber key the lookup runs straight away. With the key, the bill is
        // checked first, and any failed check throws KDException instead of returning.
        if (!paramMap.containsKey("repeatednumber")){
            preEmployeeModel = instance.getPreEmployeeMsg(parserResults, sourceData, bizInfo, chgActionInfo, chgRuleInfo, paramMap);
        }else {
            String repeatedNumber = paramMap.get("repeatednumber");
            // The bill rows come from sourceData under the bill's entity name, and only the first
            // row is checked.
            List<DynamicObject> onBrdBillDys = sourceData.get(bizInfo.getBillSource());
            if (CollectionUtils.isEmpty(onBrdBillDys)){
                throw new KDException(new ErrorCode("NumberRepeatAfterDataFormatServiceImpl error", "has repatednumber config,but bill is empty"));
            }
            // A key that is present but has an empty value falls back to the employeenoscheme
            // field.
            if (HRStringUtils.isEmpty(repeatedNumber)){
                repeatedNumber = "employeenoscheme";
            }
            if (!onBrdBillDys.get(0).containsProperty(repeatedNumber)){
                throw new KDException(new ErrorCode("NumberRepeatAfterDataFormatServiceImpl error", "has repatednumber config,but bill not find config field"));
            }
            String repeatedNumberValue = onBrdBillDys.get(0).getString(repeatedNumber);
            // The field must not hold "1": for example, employeenoscheme set to "1" stops the
            // change with an error, while any other value, null included, goes on to the lookup.
            if ("1".equals(repeatedNumberValue)){
                throw new KDException(new ErrorCode("NumberRepeatAfterDataFormatServiceImpl error", "config repatednumber,but bill do not repeatednumber"));
            }
            preEmployeeModel = instance.getPreEmployeeMsg(parserResults, sourceData, bizInfo, chgActionInfo, chgRuleInfo, paramMap);
        }

        // A null model means there is no former employee to reuse, so no numbers change.
        if (preEmployeeModel == null) {
            LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#GetPreInfoEmpty");
            return;
        }
        assembleNumberUpdateData(parserResults,bizInfo, sourceData, chgActionInfo, chgRuleInfo, paramMap, preEmployeeModel);

    }

    //修改各个地方的编号
    private void assembleNumberUpdateData(List<ParserResult> parserResults, PerChgBizInfo bizInfo,
                                          Map<String, List<DynamicObject>> sourceData,
                                          DynamicObject chgActionInfo, DynamicObject chgRuleInfo,
                                          Map<String, String> paramMap, PreEmployeeModel preEmployeeModel){

        LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#start->{}",preEmployeeModel);
        // The model is set on the thread-local before any other step, so it stays set even if the
        // hrpi_empentrel result is missing below; later code on the same thread can read it.
        ChgTypeIndividuation.THREAD_LOCAL_PREEMPLOYEEMODEL.set(preEmployeeModel);

        // Records the former person's id on the change info so it travels with the rest of the
        // change.
        bizInfo.setOldPersonId(preEmployeeModel.getOldPersonId());
        // The hrpi_empentrel result supplies the number just entered for this person; if none was
        // parsed, no replacement runs.
        DynamicObject entityInfo = GenerateReplaceNumberHelper.getInstance().getEntityInfo(parserResults, "hrpi_empentrel");
        if (entityInfo == null){
            LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#isEmptyNumber");
            return;
        }

        String onBrdNumber = entityInfo.getString("empnumber");//当前录入的人的新工号

        GenerateReplaceNumberHelper instance = GenerateReplaceNumberHelper.getInstance();

        //替换各种编号
        instance.replaceOldNumber("hrpi_employee", parserResults, preEmployeeModel, onBrdNumber, bizInfo, "1", chgActionInfo, chgRuleInfo, paramMap, sourceData);
        // Every replacement call gets the same former-employee model, new number, change info and
        // "1" argument; only the entity name differs.
        instance.replaceOldNumber("hrpi_empentrel", parserResults, preEmployeeModel, onBrdNumber, bizInfo, "1", chgActionInfo, chgRuleInfo, paramMap, sourceData);
        // Set iteration order is not guaranteed by the interface, so these remaining calls run in
        // whatever order the helper's set yields.
        Set<String> entityNameSet = instance.numberEntity();
        for (String entityName : entityNameSet){
            instance.replaceOldNumber(entityName, parserResults, preEmployeeModel, onBrdNumber, bizInfo, "1", chgActionInfo, chgRuleInfo, paramMap, sourceData);
        }

    }

}
