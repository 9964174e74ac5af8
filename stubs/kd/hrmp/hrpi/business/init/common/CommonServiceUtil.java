// Stand-in for the HRPI common checks: mainland identity card numbers and phone numbers.
package kd.hrmp.hrpi.business.init.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommonServiceUtil {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    private static final char[] CHECK_DIGITS = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    /**
     * For country "CN01", whether the number is an 18-digit mainland identity card number: a province
     * code 11..82, a real birth date not in the future, and the right check digit. Other countries
     * are not checked.
     */
    public static boolean validIdentityCardNo(Object context, String countryCode, String cardNo) {
        if (!"CN01".equals(countryCode)) {
            return true;
        }
        if (cardNo == null || !cardNo.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int province = Integer.parseInt(cardNo.substring(0, 2));
        if (province < 11 || province > 82) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setLenient(false);
        try {
            Date birthday = format.parse(cardNo.substring(6, 14));
            if (birthday.after(new Date()) || birthday.before(format.parse("18000101"))) {
                return false;
            }
        } catch (ParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (cardNo.charAt(i) - '0') * WEIGHTS[i];
        }
        return Character.toUpperCase(cardNo.charAt(17)) == CHECK_DIGITS[sum % 11];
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
