/*
 * Works on change strategies through two helpers held by one singleton. Strategy configuration
 * entries in hpfs_affstrategyentry are read or deleted by their parent strategy id. Strategy
 * headers in hpfs_chgstrategy are looked up by change category.
 */
package kd.hr.hpfs.business.domain.repository.perchg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ChgStrategyConfigRepository {

    private static final ChgStrategyConfigRepository CHG_STRATEGY_CONFIG_REPOSITORY = new ChgStrategyConfigRepository();
    private HRBaseServiceHelper STRATEGY_CONFIG_HELPER = new HRBaseServiceHelper("hpfs_affstrategyentry");
    private HRBaseServiceHelper STRATEGY_HELPER = new HRBaseServiceHelper("hpfs_chgstrategy");
    public static ChgStrategyConfigRepository getInstance() {
        return CHG_STRATEGY_CONFIG_REPOSITORY;
    }

    public DynamicObject[] getByStrategyId(long strategyId){
        // Returns raw rows for every entry whose chgstrategy equals strategyId, each carrying its
        // tactic and file references.
        String selectFields = "id, chgstrategy, chgtactic, chgfile";
        return STRATEGY_CONFIG_HELPER.queryOriginalArray(selectFields,
                new QFilter[]{new QFilter("chgstrategy", "=", strategyId)});
    }

    public void deleteByStrategyId(long strategyId){
        STRATEGY_CONFIG_HELPER.deleteByFilter(new QFilter[]{new QFilter("chgstrategy", "=", strategyId)});
    }

    public DynamicObject[] getByChgCategoryIds(List<Long> chgcategoryIds){
        // The in filter lets one query cover all ids in the list. Each row carries only the
        // strategy id and its category.
        String selectFields = "id, chgcategory";
        return STRATEGY_HELPER.queryOriginalArray(selectFields,
                new QFilter[]{new QFilter("chgcategory", "in", chgcategoryIds)});
    }

}
