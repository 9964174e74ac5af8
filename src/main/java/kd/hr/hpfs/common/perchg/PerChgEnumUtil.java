package kd.hr.hpfs.common.perchg;

import java.util.Objects;

/**
 * 人员变动枚举工具。
 */
public class PerChgEnumUtil {

    /**
     * The constant of the given operate-type enum whose operate code is the given one; null when
     * none has it.
     */
    public static <T extends Enum<T>> T getByBizOperateCode(Class<T> enumClass, Integer bizOperateCode) {
        for (T constant : enumClass.getEnumConstants()) {
            // Only PerChgBizOperateType constants can match, so any other enum always gives null.
            // A null code matches nothing, since every constant has a code.
            if (constant instanceof PerChgBizOperateType
                    && Objects.equals(((PerChgBizOperateType) constant).getBizOperateCode(), bizOperateCode)) {
                return constant;
            }
        }
        return null;
    }
}
