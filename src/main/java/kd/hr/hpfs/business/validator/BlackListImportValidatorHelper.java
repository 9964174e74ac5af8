/*
 * Checks blacklist import rows after the import framework's own checks. All existing blacklist
 * records are loaded once and keyed by name and phone. Each row then goes through card,
 * email/phone, org-permission and duplicate checks. Each check reads the row's hpfs_blacklist JSON
 * and writes any failure to the import log for that row's sheet and index range instead of
 * stopping, so one row can collect several messages. An exception inside a row stops the remaining
 * checks for that row only; later rows are still checked.
 */
package kd.hr.hpfs.business.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.hrmp.hrpi.business.domian.repository.HRPIBlackListRepository;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;

public class BlackListImportValidatorHelper extends AbstractValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(BlackListImportValidatorHelper.class);

    /**
     * 标识校验时机：AFTER
     */
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.AFTER;
    }

    /**
     * 自定义数据校验，逐行校验导入数据
     *
     * @param billDataList 导入数据
     * @param importLog    数据导入日志记录
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {

        // A positive-id filter matches every stored record with id above zero, so the lookup map
        // is built from one query per import rather than one query per row.
        QFilter idFilter = new QFilter( "id",">",0L);

        DynamicObject[] dynamicObjects =HRPIBlackListRepository.getInstance().queryByFilter("", new QFilter[]{idFilter});

        // The key is name + "-" + phone as stored, and a later record with the same key replaces
        // an earlier one; dataDuplicateValidate must build its key the same way, e.g. name N with
        // stored phone +86-13800000000 gives N-+86-13800000000.
        Map<String, DynamicObject> namePhoneMap = new HashMap<>(dynamicObjects.length);
        Arrays.stream(dynamicObjects).forEach(dy->{
            String name = dy.getString("name");
            String phone = dy.getString("phone");
            namePhoneMap.put(name+"-"+phone,dy);
        });

        // The checks run in a fixed order, and each one reads the row data again by itself, so
        // they share no state except the import log and the prebuilt map.
        for(ImportBillData importBillData:billDataList){
            try {
                //证件信息校验
                cardAboutValidate(importBillData,importLog);
                //手机号格式校验
                phoneFormatValidate(importBillData,importLog);
                //数据权限校验
                adminorOrgPermissionValidate(importBillData,importLog);
                //新增黑名单人员数据已存在校验
                dataDuplicateValidate(importBillData,importLog,namePhoneMap);
            }catch (Exception exe){
                // The exception message is written as the row's error, so a failed check still
                // marks the row instead of aborting the whole import.
                LOGGER.error("BlackListImportValidatorHelper.validate.exception",exe);
                importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                        importBillData.getEndIndex(), exe.getMessage());
            }
        }


    }
    /**
     * 证件信息都是填写完整
     * 和填主证要求 填了有效证件 也必须必填主证 需要判断主证是同样完整
     */
    private void cardAboutValidate(ImportBillData importBillData,
                                                                      ImportLog importLog){
        JSONObject billData = getBillData(importBillData);
        // checkCardInfoIsFull writes its own "incomplete" message and returns false when only one
        // of type and number is filled in.
        Boolean mainCardInfoIsFull = checkCardInfoIsFull(importBillData,importLog,
                "maincardtype","maincardnumber");
        Boolean cardInfoIsFull = checkCardInfoIsFull(importBillData,importLog,
                "cardtypeimport","cardnumberimport");
        //必填主证逻辑校验
        Object mainCardTypeObj = billData.get("maincardtype");
        Object cardTypeObj = billData.get("cardtypeimport");
        // The main-card rule fires only when both pairs are complete, so a row whose pair is half
        // filled does not also get this message; e.g. a filled extra type and number with an empty
        // main type and number gives true, true, a non-empty extra type and an empty main type, so
        // the error is logged.
        if(mainCardInfoIsFull && cardInfoIsFull && !HRObjectUtils.isEmpty(cardTypeObj) &&
                HRObjectUtils.isEmpty(mainCardTypeObj)){
            String errorMsg = ResManager.loadKDString("必须存在一条主证件信息，请修改。",
                    "BlackListImportValidatorHelper_2", "hr-hpfs-business");
            importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                    importBillData.getEndIndex(), errorMsg);
        }
        //身份证校验
        Object maincardnumber = billData.get("maincardnumber");
        Object cardnumber = billData.get("cardnumberimport");
        // Each card is checked separately, but at most one ID-format message is written per row,
        // and the main card's message wins when both fail.
        String checkResultMain = checkIdFormat(mainCardTypeObj, maincardnumber);
        String checkResult = checkIdFormat(cardTypeObj, cardnumber);
        if(HRStringUtils.isNotEmpty(checkResultMain) || HRStringUtils.isNotEmpty(checkResult)){
            importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                    importBillData.getEndIndex(), HRStringUtils.isNotEmpty(checkResultMain) ? checkResultMain :
                            checkResult);
        }
    }

    /**
     * 邮箱长度、手机格式、手机长度校验
     */
    private void phoneFormatValidate(ImportBillData importBillData, ImportLog importLog){

        JSONObject billData = getBillData(importBillData);
        //封装手机号码（带国际区号）
        String phone = assemblePhoneWithLocationCode(billData);

        // String.valueOf turns a missing email into the text "null", which has 4 characters, so a
        // row without an email passes the 50-character limit.
        String email = String.valueOf(billData.get("email"));
        if(email.toCharArray().length > 50){
            String errMsg = ResManager.loadKDString("邮箱地址的长度不能超过50个字符，请修改后再试。", "BlackListImportValidatorHelper_8",
                    "hr-hpfs-business");
            importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                    importBillData.getEndIndex(), errMsg);
        }
        //电话号码长度超过30位
        if(phone.toCharArray().length > 30){
            String errMsg = ResManager.loadKDString("电话号码的长度不能超过30位，请修改后再试。",
                    "BlackListImportValidatorHelper_7", "hr-hpfs-business");
            importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                    importBillData.getEndIndex(), errMsg);
        }
        //手机号格式校验
        boolean phoneCheckResult = CommonServiceUtil.validatePhone(phone);
        if (!phoneCheckResult) {
            String errMsg = ResManager.loadKDString("手机号码格式错误，请检查。",
                    "BlackListImportValidatorHelper_3", "hr-hpfs-business");
            importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                    importBillData.getEndIndex(), errMsg);
        }
    }

    /**
     * 数据权限校验
     */
    private void adminorOrgPermissionValidate(ImportBillData importBillData, ImportLog importLog){

        JSONObject billData = getBillData(importBillData);
        //数据权限
        long userId = RequestContext.get().getCurrUserId();
        AuthorizedOrgResult result = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs",
            "IHRCSBizDataPermissionService", "getUserAdminOrgsF7",
            new Object[] {userId, "hpfs", "hpfs_blacklist", "47150e89000000ac",
                "adminororg", new HashMap<>()});

        // A user with permission on all orgs skips the per-row check; otherwise the row's org id
        // must be in the returned list.
        if (!result.isHasAllOrgPerm()) {
            List<Long> hasPermOrgs = result.getHasPermOrgs();
            // The org cell is read as a JSON object whose Long id is compared and whose name is
            // shown in the message.
            JSONObject adminororg = (JSONObject) billData.get("adminororg");
            Long adminId = (Long) adminororg.get("id");
            if (!hasPermOrgs.contains(adminId)) {
                String errMsg = String.format(Locale.ROOT,
                        ResManager.loadKDString(
                                "没有%1$s的数据访问权限，无法创建该组织下的黑名单人员，请联系系统管理员修改权限范围后再试。",
                                "BlackListImportValidatorHelper_4", "hr-hpfs-business"),
                        adminororg.getString("name"));
                importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                        importBillData.getEndIndex(), errMsg);
            }
        }
    }



    /**
     * 数据重复校验（按姓名+手机号）
     */
    private void dataDuplicateValidate(ImportBillData importBillData, ImportLog importLog, Map<String, DynamicObject> namePhoneMap){

        JSONObject billData = getBillData(importBillData);
        //导入黑名单人员姓名
        String name =String.valueOf(billData.get("name"));
        //封装手机号码（带国际区号）
        String phone = assemblePhoneWithLocationCode(billData);

        // The key must match the one built in validate: a row matches only when the stored phone
        // equals the assembled "+code-number" text, and a missing name takes part as "null".
        if (!HRObjectUtils.isEmpty(namePhoneMap.get(name+"-"+phone))){
            DynamicObject dyObj =  namePhoneMap.get(name+"-"+phone);
            // The message repeats the existing record's name, phone, reason, detail, managing org,
            // creator and creation date so the user can see which entry blocks the row.
            String errMsg = String.format(Locale.ROOT, ResManager.loadKDString(
                    "%1$s（%2$s）已经被加入黑名单，无需重复添加。（添加原因：%3$s；备注：%4$s；黑名单管理组织：%5$s，添加人：%6$s；添加时间：%7$s）。",
                    "BlackListImportValidatorHelper_5", "hr-hpfs-business"), dyObj.getString("name"),
                    dyObj.getString("phone"), dyObj.getString("toreason.name"), dyObj.getString("reasondetail"),
                    dyObj.getString("adminororg.name"), dyObj.getString("creator.name"),
                    HRDateTimeUtils.formatDate(dyObj.getDate("createtime")));
            importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                    importBillData.getEndIndex(), errMsg);
        }

    }

    /**
     * The check fails only when exactly one of the two fields is empty: type and number both
     * filled, or both empty, return true; a type with no number logs the message and returns
     * false.
     */
    private Boolean checkCardInfoIsFull(ImportBillData importBillData, ImportLog importLog, String typeKey, String numKey){

        JSONObject billData = getBillData(importBillData);
        Object cardtype = billData.get(typeKey);
        Object cardnumber = billData.get(numKey);
        if((!HRObjectUtils.isEmpty(cardtype) && HRObjectUtils.isEmpty(cardnumber)) ||
                (HRObjectUtils.isEmpty(cardtype) && !HRObjectUtils.isEmpty(cardnumber))){
            String errorMsg = ResManager.loadKDString("存在证件信息填写不完整的数据，请检查。",
                    "BlackListImportValidatorHelper_1", "hr-hpfs-business");
            importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                    importBillData.getEndIndex(), errorMsg);
            return false;
        }
        return true;
    }

    /**
     * 身份证校验
     */
    private String checkIdFormat(Object cardType, Object cardNumber){
        // An empty string means no problem, and the caller tests it with isNotEmpty.
        String errorMsg = "";
        // 证件类型为身份证，进行身份证验证，只做身份证校验，其他的证件类型不做校验
        if (!HRObjectUtils.isEmpty(cardType) && cardType instanceof  JSONObject &&
            "1010".equals(String.valueOf(((JSONObject) cardType).get("id")))){
            // 证件号码为空时不校验
            if (!HRObjectUtils.isEmpty(cardNumber)) {
                // 身份证号码校验
                if (!CommonServiceUtil.validIdentityCardNo(null, "CN01",
                        String.valueOf(cardNumber))) {
                    // The number is checked only for a card type given as a JSON object whose id
                    // is "1010", and only when a number is present; other card types always pass.
                    errorMsg = ResManager.loadKDString("身份证格式不正确。",
                        "BlackListImportValidatorHelper_6", "hrmp-hrpi-business");
                }
            }
        }
        return errorMsg;
    }

    /**
     * Every check calls this again rather than sharing one parsed object, so the checks stay
     * independent of each other.
     */
    private JSONObject getBillData(ImportBillData importBillData){
        return importBillData.getData().getJSONObject("hpfs_blacklist");
    }

    private String assemblePhoneWithLocationCode(JSONObject billData){

        String locationCode = String.valueOf(billData.get("locationcode"));
        String phoneCode = String.valueOf(billData.get("phonecode"));
        // A "+" is added only when the code lacks one, so "86" and "+86" both give
        // "+86-13800000000" with number 13800000000.
        return locationCode.startsWith("+") ? locationCode +"-"+ phoneCode : "+"+locationCode +"-"+ phoneCode;

    }

}
