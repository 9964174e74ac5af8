/*
 * Static entry points for hpfs_personflow that all share one helper. Callers get a blank object to
 * fill, query by fields and filters, and then save new objects or update existing ones. Each
 * returned array is whatever the helper returns.
 */
package kd.hr.hpfs.business.domain.repository.personflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员流动数据操作类
 */
public class PersonFlowRepository {

    private static final HRBaseServiceHelper PERSON_FLOW_HELPER = new HRBaseServiceHelper("hpfs_personflow");

    public static DynamicObject generateEmptyDynamicObject() {
        return PERSON_FLOW_HELPER.generateEmptyDynamicObject();
    }

    public static DynamicObject[] query(String selectFields, QFilter[] qFilters) {
        return PERSON_FLOW_HELPER.query(selectFields, qFilters);
    }

    public static Object[] save(DynamicObject[] personFlows) {
        return PERSON_FLOW_HELPER.save(personFlows);
    }

    public static Object[] update(DynamicObject[] personFlows) {
        return PERSON_FLOW_HELPER.update(personFlows);
    }
}
