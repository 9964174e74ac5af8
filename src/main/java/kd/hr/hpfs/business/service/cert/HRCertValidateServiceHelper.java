/*
 * Gives callers license-check results for persons, either as the raw status map from
 * HRLicenseRecordManager or as a ready message for the user.
 */
package kd.hr.hpfs.business.service.cert;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class HRCertValidateServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HRCertValidateServiceHelper.class);

    private HRCertValidateServiceHelper() {

    }

    /**
     * 检查人员的许可
     */
    public static Map<Long, Map<String, Object>> checkPersonLicenses(List<Long> personIds) {

        // Holds one entry per person found in hrpi_person, keyed by id, whose status is true only
        // when a stored sign matched.
        return HRLicenseRecordManager.checkPersonLicense(personIds);

    }

    /**
     * 根据许可校验结果，返回拼接的提示语
     */
    public static String getValidataMsg(Long personId, String bussinessMsg) {
        // Stays null when the person passed the check. A person whose status is false gets name,
        // number and bussinessMsg filled into positions 1, 2 and 3 of the localized text.
        String message = null;
        try {
            Map<Long, Map<String, Object>> license = HRLicenseRecordManager.checkPersonLicense(Collections.singletonList(personId));
            if (license.isEmpty()) {
                message = ResManager.loadKDString("未检查到许可人员。", "HRCertValidataServiceHelper_0", "hr-hpfs-business", new Object[0]);
            } else {
                Map<String, Object> personInfo = license.get(personId);
                if (personInfo != null && !personInfo.isEmpty() && !(Boolean)personInfo.get("status")) {
                    String name = (String)personInfo.get("name");
                    String number = (String)personInfo.get("number");
                    message = String.format(Locale.ROOT,
                            ResManager.loadKDString("%1$s（%2$s）许可校验异常，无法发起%3$s，请联系系统管理员确认许可信息。", "HRCertValidataServiceHelper_1", "hr-hpfs-business", new Object[0]), name, number, bussinessMsg);
                }
            }
        } catch (Exception ex) {
            // Any failure, including the KDBizException thrown by the check itself, becomes a
            // generic message rather than propagating.
            message = ResManager.loadKDString("校验许可异常", "HRCertValidataServiceHelper_2", "hr-hpfs-business", new Object[0]);

        }
        LOGGER.info(String.format("getValidataMsg msg:%s, personId:%s", message, personId));
        return message;
    }
}
