/*
 * Builds each new history object for one entity. With no origin it makes a fresh business object
 * with default status and date fields and links it to the person-side objects. Otherwise it copies
 * the origin into a new version under a new id. Either way it records the before and after ids on
 * the shared biz info, which also keeps new person-side ids for later parsers in the same change
 * to read.
 */
package kd.hr.hpfs.business.perchg.parser.parserentity;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.perchg.parser.Parser;
import kd.hr.hpfs.business.perchg.parser.util.ParserUtil;
import kd.hr.hpfs.common.constants.PerModelConstants;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgFlowTypeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

/**
 * 历史实体解析器：生成新业务对象或原数据的新版本
 */
public class DefaultEntityParser extends Parser {

    public DefaultEntityParser(String entityName, PerChgBizInfo bizInfo, String chgMode, long tacticId) {
        super(entityName, bizInfo, chgMode, tacticId);
    }

    @Override
    public DynamicObject formatNewDy(DynamicObject origin) {
        DynamicObject hisDy = new HRBaseServiceHelper(entityName).generateEmptyDynamicObject();
        DataEntityPropertyCollection properties = hisDy.getDataEntityType().getProperties();
        // A fresh id is generated on every call, whether the result is a new object or a new
        // version.
        long newId = ORM.create().genLongId(entityName);
        Date bsed = bizInfo.getBsed();
        if (origin == null) {
            hisDy.set("id", newId);
            setIfPresent(hisDy, "iscurrentversion", Boolean.TRUE);
            setIfPresent(hisDy, "datastatus", "1");
            setIfPresent(hisDy, "initstatus", "2");
            setIfPresent(hisDy, "businessstatus", "1");
            // The start and business dates begin at the effective date, and the end dates take the
            // maximum end date, so the new object has no fixed end.
            setIfPresent(hisDy, "startdate", bsed);
            setIfPresent(hisDy, "enddate", HRBaseUtils.getMaxEndDate());
            setIfPresent(hisDy, "sysenddate", HRBaseUtils.getMaxEndDate());
            setIfPresent(hisDy, "bsed", bsed);
            setIfPresent(hisDy, "bsled", HRBaseUtils.getMaxEndDate());
            linkPersonModel(hisDy, properties);
            // Storing the new id on biz info lets parsers that run later in the same change link
            // to this object in linkPersonModel.
            markNewPersonModel(newId);
            bizInfo.setIdsRecord(entityName, ChgRecordEntryDto.formatNewRecord(newId, getFlowType()));
        } else {
            HRDynamicObjectUtils.copy(origin, hisDy);
            hisDy.set("id", newId);
            // Entities without boid or sourcevid fall back to the origin's id, which then serves
            // as both the business object id and the prior version id.
            long boid = properties.containsKey("boid") ? origin.getLong("boid") : origin.getLong("id");
            long vidBefore = properties.containsKey("sourcevid") ? origin.getLong("sourcevid") : origin.getLong("id");
            setIfPresent(hisDy, "bsed", bsed);
            // 失效：业务状态置为失效，结束日期为生效日期前一天
            if (HRStringUtils.equals(chgMode, ChgModeEnum.INVALID.getChgMode())) {
                setIfPresent(hisDy, "businessstatus", "2");
                // With a sysenddate field, the effective date itself is stored there. Otherwise
                // enddate becomes the day before the effective date, so the old validity ends just
                // before the change.
                if (properties.containsKey("sysenddate")) {
                    hisDy.set("sysenddate", bsed);
                } else {
                    setIfPresent(hisDy, "enddate", HRDateTimeUtils.addDay(bsed, -1L));
                }
            }
            // boid is passed as both the before and after business object id, because a new
            // version keeps its business object. Only the version id moves from vidBefore to
            // newId.
            bizInfo.setIdsRecord(entityName, ChgRecordEntryDto.formatRecord(boid, vidBefore, boid, newId, chgMode, getFlowType()));
        }
        // Runs after both branches, so whatever it sets takes precedence over their values.
        ParserUtil.setSysField(hisDy);
        return hisDy;
    }

    private void setIfPresent(DynamicObject dy, String property, Object value) {
        // Properties the entity lacks are skipped, so one parser can serve entities whose fields
        // differ.
        if (dy.getDataEntityType().getProperties().containsKey(property)) {
            dy.set(property, value);
        }
    }

    /**
     * 新业务对象关联人员模型（引用字段名为人员模型实体去掉"hrpi_"）：本次变动新建的对象，否则为原对象
     */
    private void linkPersonModel(DynamicObject hisDy, DataEntityPropertyCollection properties) {
        for (String page : PerModelConstants.PERSON_MODEL_PAGES) {
            String field = page.substring("hrpi_".length());
            // A page is skipped when the entity has no matching field or when the page is this
            // entity itself. For example, page hrpi_employee maps to field employee.
            if (!properties.containsKey(field) || HRStringUtils.equals(page, entityName)) {
                continue;
            }
            Long id = getNewPersonModelId(page);
            // Falls back to the old person-side id when this change created none, treating 0 the
            // same as null.
            hisDy.set(field, id != null && id != 0L ? id : bizInfo.getOldPersonModelId(page));
        }
    }

    private Long getNewPersonModelId(String entity) {
        switch (entity) {
            case "hrpi_person":
                return bizInfo.getNewPersonId();
            case "hrpi_employee":
                return bizInfo.getNewEmployeeId();
            case "hrpi_cmpemp":
                return bizInfo.getNewComempId();
            // Any other entity name, hrpi_depemp included, returns the new depemp id.
            default:
                return bizInfo.getNewDepempId();
        }
    }

    private void markNewPersonModel(long newId) {
        switch (entityName) {
            case "hrpi_person":
                bizInfo.setNewPersonId(newId);
                break;
            case "hrpi_employee":
                bizInfo.setNewEmployeeId(newId);
                break;
            case "hrpi_cmpemp":
                bizInfo.setNewComempId(newId);
                break;
            case "hrpi_depemp":
                bizInfo.setNewDepempId(newId);
                break;
            // Any other entity stores nothing on biz info.
            default:
        }
    }

    private String getFlowType() {
        Map<Long, String> flowTypeMap = bizInfo.getTacticFlowTypeMap();
        String flowType = flowTypeMap == null ? null : flowTypeMap.get(tacticId);
        // A missing map, a missing tactic key or an empty value all give the flow-unrelated type.
        return HRStringUtils.isEmpty(flowType) ? ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType() : flowType;
    }
}
