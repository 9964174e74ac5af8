/*
 * Reads license detail rows from hpfs_licensedetail in id-ordered pages and writes changed rows
 * back, all through one static helper.
 */
package kd.hr.hpfs.business.domain.repository.license;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class LicenseRepository {

    private static final HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_licensedetail");

    /**
     * Keyset paging: returns rows with id strictly above minId, in ascending order, capped at top.
     * Passing the last id of one page as minId fetches the next page.
     */
    public static DynamicObject[] queryLicenseDetail(Long minId, int top) {
        QFilter idFilter = new QFilter("id", ">", minId);
        return helper.query("id,person,sign,modifier,modifytime",
                new QFilter[]{idFilter} , "id asc", top);
    }

    public static Object[] update(DynamicObject[] details){
        return helper.update(details);
    }
}
