// Stand-in for the platform's string helper (ORM package).
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
