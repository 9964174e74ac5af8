/*
 * Holds static helpers for the hrpi_empentrel and hrpi_perserlen entities, plus a loader that
 * fetches all rows whose employee is in a list of ids. Callers choose the entity by passing
 * getHrpiEmpentrelHelper() or getHrpiPerserlenHelper() to that loader. The loader returns full
 * objects with no version or status filter.
 */
package kd.hr.hpfs.business.domain.repository.hrpi;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 员工附属信息（用工关系、司龄）操作类
 */
public class EmployeeAttachRepository {

    private static final HRBaseServiceHelper HRPI_EMPENTREL_HELPER = new HRBaseServiceHelper("hrpi_empentrel");

    private static final HRBaseServiceHelper HRPI_PERSERLEN_HELPER = new HRBaseServiceHelper("hrpi_perserlen");

    /**
     * 按员工id查询员工附属实体的全部版本，实体由传入的helper决定
     */
    public static DynamicObject[] queryEmployeeAttchByEmployeeIds(List<Long> employeeIds, HRBaseServiceHelper helper) {
        return helper.loadDynamicObjectArray(new QFilter[]{new QFilter("employee", "in", employeeIds)});
    }

    public static HRBaseServiceHelper getHrpiEmpentrelHelper() {
        return HRPI_EMPENTREL_HELPER;
    }

    public static HRBaseServiceHelper getHrpiPerserlenHelper() {
        return HRPI_PERSERLEN_HELPER;
    }
}
