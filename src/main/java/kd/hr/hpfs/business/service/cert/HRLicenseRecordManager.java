/*
 * Reads and writes per-person license records. Each record pairs a person id with a sign that
 * HRBizCertSignHelper builds from that id and the person's number, and a record counts as valid
 * when its stored sign equals one computed now. Adding, deleting, checking and sign computation
 * first require one of three listed helper classes within the top ten stack frames, while
 * getPersonLicense has no such check. PersonLicenseHelper runs the queries.
 */
package kd.hr.hpfs.business.service.cert;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.bussiness.cert.HRBizCertSignHelper;
import kd.hr.hbp.common.util.HRArrayUtils;

final class HRLicenseRecordManager {
    private static final Log LOGGER = LogFactory.getLog(HRLicenseRecordManager.class);

    /**
     * Caller classes accepted for this class's own operations, separate from the set each caller
     * passes in for its own entry check.
     */
    private static final Set<String> ALLOWEDCLASSNAMESET = Sets.newHashSet(
            "kd.hr.hpfs.business.service.cert.HRCertServiceHelper",
            "kd.hr.hpfs.business.service.cert.HRCertValidateServiceHelper",
            "kd.hr.hpfs.business.service.cert.HRCertInitService");

    private HRLicenseRecordManager() {
    }

    static DynamicObject getPersonLicense(Long personId) {
        return PersonLicenseHelper.getPersonLicenseByPersonId(personId);
    }

    /**
     * Builds a new hpfs_licensedetail object holding the person and its sign and saves it,
     * returning whether saveOne produced a non-empty result.
     */
    static boolean addLicenseRecord(Long personId, String empNumber) {
        HRLicenseRecordManager.isAllowedClassName(ALLOWEDCLASSNAMESET);
        DynamicObject licenseRecord = BusinessDataServiceHelper.newDynamicObject("hpfs_licensedetail");
        licenseRecord.set("person", personId);
        licenseRecord.set("sign", HRBizCertSignHelper.getSignData(personId.toString(), empNumber));

        return PersonLicenseHelper.savePersonLicense(licenseRecord);

    }

    /**
     * 删除许可记录，若人员信息表中数据不存在则忽略
     */
    static int delLicenseRecord(Long personId) {
        HRLicenseRecordManager.isAllowedClassName(ALLOWEDCLASSNAMESET);
        LOGGER.info("delete license {}", personId);

        // The sign is rebuilt from the person's current number, so only a record whose sign still
        // matches it is deleted.
        DynamicObject personDy = PersonLicenseHelper.getPerson(personId);

        if (null != personDy) {
            long signData = personDy.getLong("id");
            String salt = personDy.getString("number");
            return PersonLicenseHelper.delPersonLicense(signData,
                    HRBizCertSignHelper.getSignData(String.valueOf(signData), salt));
        }

        return 0;

    }

    /**
     * Returns number, name, id and status for each id found in hrpi_person; ids without a person
     * row are absent. Any failure while matching is rethrown as a KDBizException with a fixed
     * message.
     */
    static Map<Long, Map<String, Object>> checkPersonLicense(List<Long> personIds) {
        HRLicenseRecordManager.isAllowedClassName(ALLOWEDCLASSNAMESET);
        LOGGER.info("check license {}", personIds);
        Map<Long, Map<String, Object>> licenseResult = new HashMap<>(personIds.size());
        DynamicObject[] personLicenseList = PersonLicenseHelper.listPersons(personIds);
        if (!HRArrayUtils.isEmpty(personLicenseList)) {
            try {
                List<String> signQueryList = new ArrayList<>(personLicenseList.length);
                // 第一步组装查询数据，构造map，先将数据默认为非许可人员，解析人员许可成功后再改状态
                for (DynamicObject dy : personLicenseList) {
                    getInfoMap(dy, licenseResult, signQueryList);
                }

                if (!licenseResult.isEmpty() && !signQueryList.isEmpty()) {
                    // 第二步查询数据，查询到即更改map状态
                    DynamicObject[] signList =
                            PersonLicenseHelper.listPersonLicense(licenseResult.keySet(), signQueryList);
                    // 循环判定人员许可状态
                    for (DynamicObject sign : signList) {
                        // The person field is read as text and parsed back to a long to find its
                        // entry.
                        long personId = Long.parseLong(sign.getString("person"));
                        Map<String, Object> stringObjectMap = licenseResult.get(personId);
                        if (null != stringObjectMap && !stringObjectMap.isEmpty()) {
                            // Status turns true when the stored sign is among the signs just
                            // computed. E.g. a row for person 7 signed before its number changed
                            // matches no computed sign and leaves status false.
                            if (signQueryList.contains(sign.getString("sign"))) {
                                stringObjectMap.put("status", Boolean.TRUE);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                LOGGER.info("license check error", ex);
                throw new KDBizException("license check error.");
            }
        }

        return licenseResult;
    }

    /**
     * Seeds the entry for one person with status false and appends the sign expected for that
     * person, so the entries and the sign list stay in step for the second query.
     */
    private static void getInfoMap(DynamicObject personInfo,
                                   Map<Long, Map<String, Object>> queryMap, List<String> signQueryList) {
        long personId = personInfo.getLong("id");
        String empNumber = personInfo.getString("number");
        String personName = personInfo.getString("name");
        Map<String, Object> map = new HashMap<>();
        map.put("number", empNumber);
        map.put("name", personName);
        map.put("id", personId);
        map.put("status", Boolean.FALSE);
        signQueryList.add(HRBizCertSignHelper.getSignData(String.valueOf(personId), empNumber));
        queryMap.put(personId, map);
    }

    /**
     * Throws KDBizException unless a frame among the first ten of the current thread's stack
     * belongs to a class in allowedClass. The ten include this method's own frame, so an allowed
     * caller must be only a few calls above.
     */
    static void isAllowedClassName(Set<String> allowedClass) {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // 只检查调用栈的前10层
        boolean isAllowedClass = Arrays.stream(stackTraceElements)
                .limit(10)
                .anyMatch(stackTraceElement -> allowedClass.contains(stackTraceElement.getClassName()));
        if (!isAllowedClass) {
            throw new KDBizException("HRLicenseManage error: current call is not allowed.");
        }
    }

    /**
     * Exposes the sign computation to updateLicenseDetailSign, behind the same stack check.
     */
    public static String getLicenseSign(Long personId, String empNumber) {
        HRLicenseRecordManager.isAllowedClassName(ALLOWEDCLASSNAMESET);
        return HRBizCertSignHelper.getSignData(String.valueOf(personId), empNumber);
    }
}
