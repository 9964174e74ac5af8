/*
 * Builds the appointment and removal relation result for a personnel change whose bill marks the
 * person as a cadre, linking it to the hrpi_empposorgrel result already parsed.
 * performParserResult runs only when the cadre system is on, the bill can be read and that
 * position relation is present. It then chooses by the bill's viewtype: for "2" it updates the
 * relation the bill names, or creates one if none is named; for "1" it always creates one.
 * createAppRemOveRel fills a new relation from bill fields, while updateAppRemOveRel makes a copy
 * of the stored relation with a new id. Both write the ids record on the change info before
 * genParserResult wraps the object for the results list.
 */
package kd.hr.hpfs.business.perchg.service.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.perchg.parser.ParserResult;
import kd.hr.hpfs.business.perchg.service.IAfterDataFormatPluginService;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

public class HomCadreInfoAppRemOveRelServiceImpl implements IAfterDataFormatPluginService {

    /**
     * Entity that relation rows are loaded from and created as; its name also keys the ids record
     * entry and becomes the entityName of each new result.
     */
    private static final String PAGE_APPREMOVEREL = "hrpi_appointremoverel";

    private static final HRBaseServiceHelper REPOSITORY_APP_REM_OVE_REL =
        HRBaseServiceHelper.create(PAGE_APPREMOVEREL);

    private static final Log LOG = LogFactory.getLog(HomCadreInfoAppRemOveRelServiceImpl.class);


    /**
     * 是否开启干部系统
     */
    public Boolean enableSihc() {
        // 是否开启了 数字化标准干部任免系统
        return (Boolean)HRMServiceHelper.invokeHRMPService("soecs", "SystemConfigMService", "enableSihc");
    }

    @Override
    public void performParserResult(List<ParserResult> parserResults, PerChgBizInfo bizInfo,
        Map<String, List<DynamicObject>> sourceData, DynamicObject chgActionInfo,
        DynamicObject chgRuleInfo, Map<String, String> paramMap) {

        if (!enableSihc()) {
            return;
        }
        LOG.info("HomCadreInfoAppRemOveRelServiceImpl.performParserResult.start:{}",
            parserResults.stream()
                .filter(parserResult -> !CollectionUtils.isEmpty(parserResult.getParserParam()))
                .map(parserResult -> parserResult.getParserParam().get("entityName"))
                .collect(Collectors.toList()));

        Long billId = bizInfo.getBillId();

        // Reads the stored bill from its own entity, because iscadre, viewtype, the relation id
        // and every field copied into a new relation come from that row.
        DynamicObject dynamicObject =
            HRBaseServiceHelper.create(bizInfo.getBillSource()).queryOne(billId);

        if (dynamicObject == null) {
            return;
        }

        // Takes the hisDy object of the first hrpi_empposorgrel result; both the update and the
        // create paths link the relation to it, so without it nothing is added.
        Optional<DynamicObject> empPosOrgRelOp = parserResults.stream()
            .filter(parserResult -> HRStringUtils.equals(
                String.valueOf(parserResult.getParserParam().get("entityName")),
                "hrpi_empposorgrel"))
            .map(parserResult -> (DynamicObject)parserResult.getParserParam()
                .get("hisDy"))
            .findFirst();

        if (!empPosOrgRelOp.isPresent()) {
            return;
        }

        // A zero id means the bill names no existing relation. It decides between update and
        // create under viewtype 2 and is ignored under viewtype 1.
        long appRemOveRelId = dynamicObject.getLong("appremoverel.id");

        String viewType = dynamicObject.getString("viewtype");

        // Non-cadre bills, and view types other than 1 and 2, add nothing. Because viewType cannot
        // equal both values, at most one relation result is added per call.
        if (dynamicObject.getBoolean("iscadre") && HRStringUtils.equals(viewType, "2")) {
            if (appRemOveRelId != 0) {
                parserResults.add(updateAppRemOveRel(appRemOveRelId, dynamicObject, empPosOrgRelOp.get(), bizInfo));
            } else {
                parserResults.add(createAppRemOveRel(dynamicObject, empPosOrgRelOp.get(), bizInfo));
            }
        }
        // Under viewtype 1 a new relation is created even when the bill already names one.
        if (dynamicObject.getBoolean("iscadre") && HRStringUtils.equals(viewType, "1")) {

            parserResults.add(createAppRemOveRel(dynamicObject, empPosOrgRelOp.get(), bizInfo));
        }

        LOG.info("HomCadreInfoAppRemOveRelServiceImpl.performParserResult.end: {}",
            parserResults.stream()
                .filter(parserResult -> !CollectionUtils.isEmpty(parserResult.getParserParam()))
                .map(parserResult -> parserResult.getParserParam().get("entityName"))
                .collect(Collectors.toList()));
    }


    /**
     * 创建或更新任免关系id记录
     */
    private void createOrUpdateIdsRecord(PerChgBizInfo bizInfo, String type, Long id) {

        // Drops any earlier entry for this entity first, so the ids record holds exactly one entry
        // for it and the last call wins.
        bizInfo.getIdsRecord().remove(REPOSITORY_APP_REM_OVE_REL.getEntityName());

        ChgRecordEntryDto chgRecordEntryDto = new ChgRecordEntryDto();

        chgRecordEntryDto.setChgMode(type);
        // Add mode stores the id as the after id and update mode as the before id; any other mode
        // stores neither. For example, add with id 900 gives an entry with mode add and idAfter
        // 900.
        if (HRStringUtils.equals(type, ChgModeEnum.ADD_NEW.getChgMode())) {
            chgRecordEntryDto.setIdAfter(id);
        }
        if (HRStringUtils.equals(type, ChgModeEnum.UPDATE.getChgMode())) {
            chgRecordEntryDto.setIdBefore(id);
        }

        bizInfo.getIdsRecord().put(REPOSITORY_APP_REM_OVE_REL.getEntityName(),
            Collections.singletonList(chgRecordEntryDto));

    }

    /**
     * 任免关系赋值
     */
    private ParserResult createAppRemOveRel(DynamicObject billDO, DynamicObject empPosOrgRelDO,
        PerChgBizInfo bizInfo) {
        DynamicObject dynamicObject = REPOSITORY_APP_REM_OVE_REL.generateEmptyDynamicObject();
        // The id is generated up front because the same value is set on the object and then
        // written to the ids record as the after id.
        long id = ORM.create().genLongId(REPOSITORY_APP_REM_OVE_REL.getEntityName());
        dynamicObject.set("id", id);
        // Position, company, job and admin org come from the bill's aposition, acompany, ajob and
        // aadminorg fields; the bill's cadretype feeds cadrecat.
        dynamicObject.set("postype", billDO.get("postype"));
        dynamicObject.set("company", billDO.get("acompany"));
        dynamicObject.set("cadrecat", billDO.get("cadretype"));
        dynamicObject.set("empposrel", empPosOrgRelDO);
        dynamicObject.set("positionvid", billDO.get("aposition"));
        // The primary-appointment flag, appointment type status, business status, init status and
        // init data source are fixed code values, not read from the bill.
        dynamicObject.set("isprimappoint", "1");
        dynamicObject.set("stdpositionvid", billDO.get("stdposition"));
        dynamicObject.set("jobvid", billDO.get("ajob"));
        dynamicObject.set("adminorgvid", billDO.get("aadminorg"));
        dynamicObject.set("appointtypestatus", "1");
        // effectdate is used for both the appointment date and bsed, so the new relation starts on
        // the day the appointment takes effect.
        dynamicObject.set("appointdate", billDO.get("effectdate"));
        dynamicObject.set("apositiontype", billDO.get("apositiontype"));
        dynamicObject.set("appointdispatchnymber", billDO.get("appdispatchnum"));
        dynamicObject.set("person", empPosOrgRelDO.get("person"));
        dynamicObject.set("employee", empPosOrgRelDO.get("employee"));
        dynamicObject.set("businessstatus", "1");
        dynamicObject.set("bsed", billDO.get("effectdate"));
        // 特殊字段，获取不到免职 默认给日期
        dynamicObject.set("dismissdate", HRDateTimeUtils.getSysMaxDate());
        dynamicObject.set("initstatus", "2");
        dynamicObject.set("initdatasource", "0");
        LOG.info("HomCadreInfoAppRemOveRelServiceImpl.performParserResult createAppRemOveRel:{}",
            id);
        // The ids record is written before the result is returned, so it is already in place when
        // the caller appends the result.
        createOrUpdateIdsRecord(bizInfo, ChgModeEnum.ADD_NEW.getChgMode(), id);
        return genParserResult(dynamicObject);
    }

    /**
     * 修改任免关系，生成新版本的解析结果
     */
    private ParserResult updateAppRemOveRel(long appRemOveRelId, DynamicObject billDO, DynamicObject empPosOrgRelDO,
        PerChgBizInfo bizInfo) {
        // Loads the current relation row and moves it onto the new position relation, taking
        // person and employee from that same object so all three stay consistent.
        DynamicObject dynamicObject =
            REPOSITORY_APP_REM_OVE_REL.loadSingle(appRemOveRelId);
        dynamicObject.set("empposrel", empPosOrgRelDO);
        dynamicObject.set("person", empPosOrgRelDO.get("person"));
        dynamicObject.set("employee", empPosOrgRelDO.get("employee"));

        // Only effectdate is used for bsed here, so a bill with a null effectdate gives a null
        // bsed.
        dynamicObject.set("bsed", billDO.get("effectdate"));
        // The changed row is copied into a fresh object that gets a newly generated id, so the
        // result is a new row rather than the loaded one itself.
        DynamicObject clone = REPOSITORY_APP_REM_OVE_REL.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(dynamicObject, clone, true);
        long id = ORM.create().genLongId(REPOSITORY_APP_REM_OVE_REL.getEntityName());
        clone.set("id", id);
        // The ids record takes the boid of the loaded row as the before id, which ties the new
        // version to the business object being changed.
        createOrUpdateIdsRecord(bizInfo, ChgModeEnum.UPDATE.getChgMode(), dynamicObject.getLong("boid"));

        LOG.info("HomCadreInfoAppRemOveRelServiceImpl.performParserResult updateAppRemOveRelBoId:{}",
            appRemOveRelId);
        return genParserResult(clone);
    }

    private ParserResult genParserResult(DynamicObject dynamicObject) {
        ParserResult parserResult = new ParserResult();
        Map<String, Object> map = new HashMap<>(16);
        // Uses the object's own type name as entityName and stores the object under hisDy, the
        // same keys the scan above reads, so later steps treat it like any other parsed entity.
        map.put("entityName", dynamicObject.getDynamicObjectType().getName());
        map.put("hisDy", dynamicObject);
        parserResult.setParserParam(map);
        return parserResult;
    }
}
