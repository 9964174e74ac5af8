// Stand-in for the HRPI blacklist repository: queries the blacklist rows (hrpi_blacklist) of the
// in-memory store.
package kd.hrmp.hrpi.business.domian.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRPIBlackListRepository {

    private static final HRPIBlackListRepository INSTANCE = new HRPIBlackListRepository();

    private static final HRBaseServiceHelper BLACKLIST_HELPER = new HRBaseServiceHelper("hrpi_blacklist");

    public static HRPIBlackListRepository getInstance() {
        return INSTANCE;
    }

    /** The blacklist rows matching the filters, with all their fields. */
    public DynamicObject[] queryByFilter(String selectFields, QFilter[] filters) {
        return BLACKLIST_HELPER.query(selectFields, filters);
    }
}
