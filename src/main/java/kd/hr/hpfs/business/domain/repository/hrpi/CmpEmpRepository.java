/*
 * Singleton that reads one hrpi_cmpemp row, with fields and filters chosen by the caller, through
 * a static helper. The instance holds no state of its own, so getInstance only gives access to
 * queryOne.
 */
package kd.hr.hpfs.business.domain.repository.hrpi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 管理关系（所属公司）操作类
 */
public class CmpEmpRepository {

    private static final HRBaseServiceHelper CMP_EMP_HELPER = new HRBaseServiceHelper("hrpi_cmpemp");

    private static final CmpEmpRepository CMP_EMP_REPOSITORY = new CmpEmpRepository();

    public static CmpEmpRepository getInstance() {
        return CMP_EMP_REPOSITORY;
    }

    public DynamicObject queryOne(String selectFields, QFilter[] qFilters) {
        return CMP_EMP_HELPER.queryOne(selectFields, qFilters);
    }
}
