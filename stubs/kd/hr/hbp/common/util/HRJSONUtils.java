// Stand-in for the HR platform's JSON helper.
package kd.hr.hbp.common.util;

import com.alibaba.fastjson.JSON;

public class HRJSONUtils {

    /** Text as is; any other object as its JSON text; null stays null. */
    public static String toString(Object value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return JSON.toJSONString(value);
    }

    /** A number or numeric text as a Long; null or blank text gives null. */
    public static Long getLongValOfCustomParam(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }
}
