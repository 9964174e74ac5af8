package kd.hr.hpfs.common.utils;

import kd.hr.hbp.common.util.HRObjectUtils;

/**
 * 对象工具。
 */
public class ObjectUtils {

    /**
     * True for null, and for an empty text, collection, map or array.
     */
    public static boolean isEmpty(Object obj) {
        // Delegates entirely, so the emptiness rules are exactly those of HRObjectUtils.
        return HRObjectUtils.isEmpty(obj);
    }
}
