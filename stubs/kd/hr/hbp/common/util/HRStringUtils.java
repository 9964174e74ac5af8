// Stand-in for the HR platform's string helper.
package kd.hr.hbp.common.util;

import java.util.regex.Pattern;

public class HRStringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * Splits on the separator taken literally; null gives an empty array.
     */
    public static String[] split(String value, String separator) {
        if (value == null) {
            return new String[0];
        }
        return value.split(Pattern.quote(separator));
    }
}
