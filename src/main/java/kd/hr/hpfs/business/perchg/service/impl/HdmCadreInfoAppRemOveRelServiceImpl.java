/*
 * After the parsed results of a personnel change are built, adds a new version of the appointment
 * and removal relation named on the source bill, tied to the employee position relation already in
 * the results. performParserResult exits early unless the cadre system is on, the bill can be read
 * and the results hold an hrpi_empposorgrel entry. Only then does updateAppRemOveRel load the
 * relation, point it at that position relation and stamp a new start date, and genParserResult
 * wraps a copy that has a fresh id. The results list and the ids record on the change info are the
 * shared state this class writes to.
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
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.perchg.parser.ParserResult;
import kd.hr.hpfs.business.perchg.service.IAfterDataFormatPluginService;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

public class HdmCadreInfoAppRemOveRelServiceImpl implements IAfterDataFormatPluginService {

    /**
     * Entity that relation rows are loaded from and created as; its name also keys the ids record
     * entry and becomes the entityName of the new result.
     */
    private static final String PAGE_APPREMOVEREL = "hrpi_appointremoverel";

    private static final HRBaseServiceHelper REPOSITORY_APP_REM_OVE_REL =
        HRBaseServiceHelper.create(PAGE_APPREMOVEREL);

    private static final Log LOG = LogFactory.getLog(HdmCadreInfoAppRemOveRelServiceImpl.class);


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

        // With the cadre system off, neither the results list nor the ids record is touched.
        if (!enableSihc()) {
            return;
        }
        // Lists the entity names of results whose param map is non-empty, so the start and end
        // logs together show what this plugin appended.
        LOG.info("HdmCadreInfoAppRemOveRelServiceImpl.performParserResult.start:{}",
            parserResults.stream()
                .filter(parserResult -> !CollectionUtils.isEmpty(parserResult.getParserParam()))
                .map(parserResult -> parserResult.getParserParam().get("entityName"))
                .collect(Collectors.toList()));

        Long billId = bizInfo.getBillId();

        // Reads the stored bill from its own entity, because the relation id and the dates are
        // taken from that row rather than from sourceData.
        DynamicObject dynamicObject =
            HRBaseServiceHelper.create(bizInfo.getBillSource()).queryOne(billId);

        if (dynamicObject == null) {
            return;
        }

        // Takes the hisDy object of the first hrpi_empposorgrel result; the new relation version
        // must point at that object, so without it nothing is added.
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

        // A zero id is treated as the bill naming no relation, and in that case nothing is added.
        long appRemOveRelId = dynamicObject.getLong("appremoverel.id");

        if (appRemOveRelId != 0) {
            // The result is appended after the scan above, so the stream is not reading the list
            // while it changes.
            // The bill may name a version row, so the record keeps the new version's business
            // object id.
            ParserResult appRemOveRel = updateAppRemOveRel(appRemOveRelId, dynamicObject, empPosOrgRelOp.get());
            parserResults.add(appRemOveRel);
            createOrUpdateIdsRecord(bizInfo, ChgModeEnum.UPDATE.getChgMode(), ((DynamicObject) appRemOveRel.getParserParam().get("hisDy")).getLong("boid"));
        }

        LOG.info("HdmCadreInfoAppRemOveRelServiceImpl.performParserResult.end: {}",
            parserResults.stream()
                .filter(parserResult -> !CollectionUtils.isEmpty(parserResult.getParserParam()))
                .map(parserResult -> parserResult.getParserParam().get("entityName"))
                .collect(Collectors.toList()));
    }

    /**
     * 修改任免关系，生成新版本的解析结果
     */
    private ParserResult updateAppRemOveRel(long appRemOveRelId, DynamicObject billDO, DynamicObject empPosOrgRelDO) {
        // Loads the current relation row and moves it onto the new position relation, taking
        // person and employee from that same object so all three stay consistent.
        DynamicObject dynamicObject =
            REPOSITORY_APP_REM_OVE_REL.loadSingle(appRemOveRelId);
        dynamicObject.set("empposrel", empPosOrgRelDO);
        dynamicObject.set("person", empPosOrgRelDO.get("person"));
        dynamicObject.set("employee", empPosOrgRelDO.get("employee"));

        Object effectdate = billDO.get("effectdate");
        // Falls back to realitydate only when effectdate is empty and the bill type has that
        // field. For example, effectdate null with realitydate set gives bsed equal to
        // realitydate, while a bill type without realitydate leaves bsed null.
        if (effectdate == null && billDO.getDynamicObjectType().getProperty("realitydate") != null) {
            effectdate = billDO.get("realitydate");
        }

        dynamicObject.set("bsed", effectdate);
        // The changed row is copied into a fresh object that gets a newly generated id, so the
        // result is a new row rather than the loaded one itself.
        DynamicObject clone = REPOSITORY_APP_REM_OVE_REL.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(dynamicObject, clone, true);
        clone.set("id", ORM.create().genLongId(REPOSITORY_APP_REM_OVE_REL.getEntityName()));
        LOG.info("HdmCadreInfoAppRemOveRelServiceImpl.performParserResult updateAppRemOveRelBoId:{}",
            appRemOveRelId);
        return genParserResult(clone);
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
        // stores neither. For example, update with boid 500 gives an entry with mode update and
        // idBefore 500.
        if (HRStringUtils.equals(type, ChgModeEnum.ADD_NEW.getChgMode())) {
            chgRecordEntryDto.setIdAfter(id);
        }
        if (HRStringUtils.equals(type, ChgModeEnum.UPDATE.getChgMode())) {
            chgRecordEntryDto.setIdBefore(id);
        }

        bizInfo.getIdsRecord().put(REPOSITORY_APP_REM_OVE_REL.getEntityName(),
            Collections.singletonList(chgRecordEntryDto));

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
