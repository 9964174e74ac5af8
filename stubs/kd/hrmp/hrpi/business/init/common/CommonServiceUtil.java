// Stand-in for the HRPI common checks: mainland identity card numbers and phone numbers.
package kd.hrmp.hrpi.business.init.common;

import cn.hutool.core.util.IdcardUtil;

public class CommonServiceUtil {

    /**
     * For country "CN01", whether the number is a valid 18-digit mainland identity card number
     * (hutool's check of region, birth date and check digit). Other countries are not checked.
     */
    public static boolean validIdentityCardNo(Object context, String countryCode, String cardNo) {
        return !"CN01".equals(countryCode) || IdcardUtil.isValidCard18(cardNo);
    }

    /**
     * Whether a phone written "+<country code>-<number>" is plausible: a country code of 1 to 4
     * digits, a number of 4 to 15 digits, and for "+86" an 11-digit mobile number starting 13..19.
     */
    public static boolean validatePhone(String phone) {
        if (phone == null || !phone.matches("\\+\\d{1,4}-\\d{4,15}")) {
            return false;
        }
        String[] parts = phone.substring(1).split("-");
        return !"86".equals(parts[0]) || parts[1].matches("1[3-9]\\d{9}");
    }
}
