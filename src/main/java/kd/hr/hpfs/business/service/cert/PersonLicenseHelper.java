/*
 * Wraps the two tables behind the license records: hrpi_person supplies id, number and name, and
 * hpfs_licensedetail holds person and sign pairs. Each table is reached through one shared
 * HRBaseServiceHelper.
 */
package kd.hr.hpfs.business.service.cert;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;

final class PersonLicenseHelper {
    private static final String SELECTS = "id,number";
    final static HRBaseServiceHelper PERSONHELPER = new HRBaseServiceHelper("hrpi_person");
    final static HRBaseServiceHelper SERVICEHELPER = new HRBaseServiceHelper("hpfs_licensedetail");

    public static DynamicObject[] listPersons(List<Long> personIds) {
        QFilter idFilter = new QFilter("id", "in", personIds);
        return PERSONHELPER.query("id,number,name", new QFilter[]{idFilter});
    }

    public static DynamicObject getPerson(Long personId) {
        QFilter idFilter = new QFilter("id", "=", personId);
        return PERSONHELPER.queryOriginalOne("id,number,name", new QFilter[]{idFilter});
    }

    public static DynamicObject getPersonLincese(Long personId) {
        return getPersonLicenseByPersonId(personId);
    }

    /**
     * true when saveOne returns a non-empty object.
     */
    static boolean savePersonLicense(DynamicObject license) {
        return !HRObjectUtils.isEmpty(SERVICEHELPER.saveOne(license));
    }

    /**
     * Deletes rows carrying both this person and this sign and returns how many were deleted.
     */
    static int delPersonLicense(Long signData, String sign) {
        QFilter signDataFilter = new QFilter("person", "=", signData);
        QFilter signFilter = new QFilter("sign", "=", sign);
        return SERVICEHELPER.deleteByFilter(new QFilter[]{signDataFilter, signFilter});
    }

    /**
     * Returns rows whose person is in the id set and whose sign is in the list, with both filters
     * applied to the same query.
     */
    static DynamicObject[] listPersonLicense(Set<Long> signData, List<String> signList) {
        QFilter signDataFilter = new QFilter("person", "in", signData);
        QFilter signFilter = new QFilter("sign", "in", signList);
        return SERVICEHELPER.queryOriginalArray("person,sign", new QFilter[]{signDataFilter, signFilter});
    }

    /**
     * Fetches a license row for the person; callers read a null result as no record yet.
     */
    static DynamicObject getPersonLicenseByPersonId(Long personId) {
        QFilter personFilter = new QFilter("person", "=", personId);
        return SERVICEHELPER.queryOne("person,sign", new QFilter[]{personFilter});
    }


}
