/*
 * Maps each plugin occasion (after query, after format, after save) to the string code stored in a
 * plugin's occasion field: "1", "2" and "3".
 */
package kd.hr.hpfs.common.enums;

/**
 * 变动插件执行时机（插件的 occasion）。
 */
public enum ChgPluginOccasionEnum {

    /**
     * 数据查询后
     */
    AFTER_DATA_QUERIED("1"),

    /**
     * 数据格式化后
     */
    AFTER_DATA_FORMATTED("2"),

    /**
     * 数据保存后
     */
    AFTER_DATA_SAVED("3");

    private final String code;

    ChgPluginOccasionEnum(String code) {
        this.code = code;
    }

    /**
     * The code compared against a plugin's stored occasion.
     */
    public String getCode() {
        return code;
    }
}
