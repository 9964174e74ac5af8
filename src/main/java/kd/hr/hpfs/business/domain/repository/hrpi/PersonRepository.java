/*
 * Static queries over hrpi_person and hrpi_pernontsprop, each through its own shared helper.
 * Persons are fetched by their own ids, with id, number and name. hrpi_pernontsprop rows are
 * fetched through their person reference, with id, person and entservicelen.
 */
package kd.hr.hpfs.business.domain.repository.hrpi;

import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员及人员非时序属性操作类
 */
public class PersonRepository {

    private static final HRBaseServiceHelper PERSON_HELPER = new HRBaseServiceHelper("hrpi_person");

    private static final HRBaseServiceHelper PERNONTSPROP_HELPER = new HRBaseServiceHelper("hrpi_pernontsprop");

    /**
     * 按人员id查询人员的编号与姓名
     */
    public static DynamicObject[] queryByPersonId(Collection<Long> personIds) {
        return PERSON_HELPER.query("id,number,name", new QFilter[]{new QFilter("id", "in", personIds)});
    }

    /**
     * 按人员id查询人员非时序属性（含司龄）
     */
    public static DynamicObject[] queryPernontspropByPersonId(Set<Long> personIds) {
        // Filters on the person field, not on id, so each row's person value links it back to one
        // of the input ids.
        return PERNONTSPROP_HELPER.query("id,person,entservicelen", new QFilter[]{new QFilter("person", "in", personIds)});
    }

    public static HRBaseServiceHelper getPernontspropHelper() {
        // Gives out the same shared helper for callers that need other fields or operations on
        // hrpi_pernontsprop.
        return PERNONTSPROP_HELPER;
    }
}
