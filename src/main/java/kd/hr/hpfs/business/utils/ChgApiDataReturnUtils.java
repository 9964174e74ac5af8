/*
 * Builds the map returned by the change API, with the keys success, message and data. Each value
 * is stored as given, null included.
 */
package kd.hr.hpfs.business.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 事务变动对外接口的统一返回格式：{success, message, data}
 */
public class ChgApiDataReturnUtils {

    private ChgApiDataReturnUtils() {
    }

    public static Map<String, Object> formatDataReturned(Boolean success, String message, Object data) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("message", message);
        result.put("data", data);
        return result;
    }
}
