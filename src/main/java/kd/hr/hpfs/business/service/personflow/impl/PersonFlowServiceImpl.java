/*
 * Turns the entries of one change record into person-flow rows. generatePersonFlow loads the
 * record named in params and keeps entries whose flow type is in or out. For each, buildFlow reads
 * the entry's changed row from the entity named on the entry and fills the time breakdown, person,
 * depemp and admin org; setAdminOrgHis adds the org's version on the flow date. Rows are
 * deduplicated by direction, person, depemp and org, then saved in one batch. An entry whose row
 * has no admin org yields no flow.
 */
package kd.hr.hpfs.business.service.personflow.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.domain.repository.personflow.PersonFlowRepository;
import kd.hr.hpfs.business.service.personflow.IPersonFlowService;

/**
 * 人员流动：变动记录中流动类型为流入（"1"）或流出（"2"）的分录，各生成一条人员流动数据，
 * 记录人员、任职经历、行政组织及其历史版本、流动日期，并关联变动事务、变动类别与变动记录
 */
public class PersonFlowServiceImpl implements IPersonFlowService {

    private static final Log LOGGER = LogFactory.getLog(PersonFlowServiceImpl.class);

    private static final String FLOW_IN = "1";

    private static final String FLOW_OUT = "2";

    /**
     * Shared helper for loading change records.
     */
    private static final HRBaseServiceHelper RECORD_HELPER = new HRBaseServiceHelper("hpfs_chgrecord");

    @Override
    public void generatePersonFlow(Map<String, Object> params) {
        // The casts require chgRecord to be a Long and flowTime a Date; a value of another type
        // throws ClassCastException here.
        Long recordId = (Long) params.get("chgRecord");
        Date flowTime = (Date) params.get("flowTime");
        // A missing id or id 0 counts as no record, and no load is attempted.
        DynamicObject record = recordId == null || recordId == 0L ? null : RECORD_HELPER.loadSingle(recordId);
        if (record == null || flowTime == null) {
            LOGGER.info("PersonFlowServiceImpl#generatePersonFlow no record or flow time, chgRecord:{}", recordId);
            return;
        }
        List<DynamicObject> flows = new ArrayList<>(4);
        Set<String> flowKeys = new HashSet<>(4);
        for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
            String flowType = entry.getString("flowtype");
            if (!HRStringUtils.equals(flowType, FLOW_IN) && !HRStringUtils.equals(flowType, FLOW_OUT)) {
                continue;
            }
            // The after-change id is preferred, and the before-change id is used only when it is
            // 0; e.g. idafter 0 and idbefore 123 gives 123.
            long boid = entry.getLong("idafter") != 0L ? entry.getLong("idafter") : entry.getLong("idbefore");
            DynamicObject flow = buildFlow(entry.getString("chgentity.id"), boid, flowType, flowTime, params);
            // 同一人员在同一任职经历、组织上的同向流动只记一条
            if (flow != null && flowKeys.add(flowType + "_" + flow.getLong("person.id") + "_" + flow.getLong("depemp.id")
                    + "_" + flow.getLong("adminorg.id"))) {
                // Set.add returns false for a key already seen, so only the first entry for a key
                // such as "2_10_20_30" is kept.
                flows.add(flow);
            }
        }
        if (!flows.isEmpty()) {
            // The repository is called only when at least one flow was built.
            PersonFlowRepository.save(flows.toArray(new DynamicObject[0]));
        }
        LOGGER.info("PersonFlowServiceImpl#generatePersonFlow chgRecord:{}, flow size:{}", recordId, flows.size());
    }

    private DynamicObject buildFlow(String entityName, long boid, String flowType, Date flowTime, Map<String, Object> params) {
        // An entry without an entity name or with id 0 yields no flow.
        if (HRStringUtils.isEmpty(entityName) || boid == 0L) {
            return null;
        }
        // A helper is created per entry because the entity name comes from the data.
        DynamicObject row = new HRBaseServiceHelper(entityName).queryOne(boid);
        // A missing row, or an entity without an adminorg field, gives 0, and the entry is then
        // skipped.
        long adminOrgId = row == null ? 0L : getRefId(row, "adminorg");
        if (adminOrgId == 0L) {
            LOGGER.info("PersonFlowServiceImpl#buildFlow no adminorg, entity:{}, id:{}", entityName, boid);
            return null;
        }
        DynamicObject flow = PersonFlowRepository.generateEmptyDynamicObject();
        flow.set("flowtype", flowType);
        flow.set("flowtime", flowTime);
        // Year, quarter, month and week are all derived from the same flow date.
        flow.set("flowyear", HRDateTimeUtils.getYear(flowTime));
        flow.set("flowquarter", HRDateTimeUtils.getQuarter(flowTime));
        flow.set("flowmonth", HRDateTimeUtils.getMonth(flowTime));
        flow.set("flowweek", HRDateTimeUtils.getWeek(flowTime));
        flow.set("person", getRefId(row, "person"));
        // For hrpi_depemp the row is itself the depemp, so its id is used directly; other entities
        // read their depemp reference, which is 0 when the field is absent.
        flow.set("depemp", "hrpi_depemp".equals(entityName) ? boid : getRefId(row, "depemp"));
        flow.set("adminorg", adminOrgId);
        setAdminOrgHis(flow, adminOrgId, flowTime);
        // These three values are copied from params as given.
        flow.set("chgaction", params.get("chgAction"));
        flow.set("chgcategory", params.get("chgCategory"));
        flow.set("chgrecord", params.get("chgRecord"));
        return flow;
    }

    /**
     * 流动日期当天的行政组织历史版本、组织长编码
     */
    @SuppressWarnings("unchecked")
    private void setAdminOrgHis(DynamicObject flow, long adminOrgId, Date flowTime) {
        // Asks the haos service for the structure of this single org as of the flow date; the
        // Boolean argument is passed through unchanged.
        Map<String, Map<String, Object>> result = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                "IHAOSBatchAdminOrgStructQueryService", "adminOrgStructQuery",
                new Object[]{Collections.singletonList(adminOrgId), flowTime, Boolean.TRUE});
        // The result is keyed by the org id as a string. When it is null or lacks the key, the
        // history fields stay unset and the flow is still returned.
        Map<String, Object> infoMap = result == null ? null : result.get(String.valueOf(adminOrgId));
        if (infoMap != null) {
            flow.set("adminorghis", infoMap.get("id"));
            flow.set("orglonghisid", infoMap.get("adminorgstructvid"));
            flow.set("orglongnumber", infoMap.get("longnumber"));
        }
    }

    private long getRefId(DynamicObject row, String field) {
        // Returns 0 when the entity has no such property, so callers treat 0 as absent.
        return row.getDataEntityType().getProperties().containsKey(field) ? row.getLong(field + ".id") : 0L;
    }
}
