/*
 * Singleton that reads hrpi_depemp through one static helper, with fields and filters chosen by
 * the caller. queryOne returns a single row and query returns every match. The instance holds no
 * state, so all calls share the same helper.
 */
package kd.hr.hpfs.business.domain.repository.hrpi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任职经历操作类
 */
public class DepEmpRepository {

    private static final HRBaseServiceHelper DEP_EMP_HELPER = new HRBaseServiceHelper("hrpi_depemp");

    private static final DepEmpRepository DEP_EMP_REPOSITORY = new DepEmpRepository();

    public static DepEmpRepository getInstance() {
        return DEP_EMP_REPOSITORY;
    }

    public DynamicObject queryOne(String selectFields, QFilter[] qFilters) {
        return DEP_EMP_HELPER.queryOne(selectFields, qFilters);
    }

    public DynamicObject[] query(String selectFields, QFilter[] qFilters) {
        return DEP_EMP_HELPER.query(selectFields, qFilters);
    }
}
