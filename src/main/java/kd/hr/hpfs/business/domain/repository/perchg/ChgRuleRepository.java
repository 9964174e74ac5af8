/*
 * Reads change rules from hpfs_chgrule through one static helper. A static method returns one rule
 * by id, and the singleton instance loads many rules by primary key.
 */
package kd.hr.hpfs.business.domain.repository.perchg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ChgRuleRepository {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hpfs_chgrule");
    private static ChgRuleRepository CHG_RULE_REPOSITORY = new ChgRuleRepository();

    public static ChgRuleRepository getInstance() {
        return CHG_RULE_REPOSITORY;
    }

    /**
     * This method is static, so it can be called without going through getInstance().
     */
    public static DynamicObject queryOne(long ruleId) {
        return HELPER.queryOne(ruleId);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pkArray) {
        return HELPER.loadDynamicObjectArray(pkArray);
    }
}
