/*
 * Manages rule configuration entries in hpfs_chgconfigentry through the singleton from
 * getInstance(). It can create new empty entries, run raw collection queries, save arrays and
 * delete by filter.
 */
package kd.hr.hpfs.business.domain.repository.perchg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 规则配置分录
 */
public class ChgRuleConfigRepository {

    private static final ChgRuleConfigRepository CHG_RULE_CONFIG_REPOSITORY = new ChgRuleConfigRepository();
    private final HRBaseServiceHelper RULE_CONFIG_HELPER = new HRBaseServiceHelper("hpfs_chgconfigentry");

    public static ChgRuleConfigRepository getInstance() {
        return CHG_RULE_CONFIG_REPOSITORY;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return RULE_CONFIG_HELPER.generateEmptyDynamicObject();
    }


    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] qFilters){
        return RULE_CONFIG_HELPER.queryOriginalCollection(selectFields, qFilters);
    }

    public void save(DynamicObject[] dynamicObjects){
        RULE_CONFIG_HELPER.save(dynamicObjects);
    }

    /**
     * Removes every stored entry that matches the filters in one helper call.
     */
    public void deleteByFilter(QFilter[] qFilters){
        RULE_CONFIG_HELPER.deleteByFilter(qFilters);
    }

}
