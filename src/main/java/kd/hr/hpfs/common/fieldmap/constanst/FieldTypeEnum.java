/*
 * Maps a platform property class, by its full name, to a localized field type label for personnel
 * info items. Each constant pairs the class name with a MultiLangEnumBridge carrying the default
 * text and a resource id in the "hr-hpfs-business" resource project.
 */
package kd.hr.hpfs.common.fieldmap.constanst;

/**
 * 字段类型：按实体属性的类名给出人事信息项的字段类型文本。
 */
public enum FieldTypeEnum {

    /**
     * Resource ids run from FieldTypeEnum_0 to FieldTypeEnum_8, one per constant in declaration
     * order.
     */
    TEXT("kd.bos.entity.property.TextProp",
            new MultiLangEnumBridge("文本", "FieldTypeEnum_0", "hr-hpfs-business")),

    MULTI_LANG_TEXT("kd.bos.entity.property.MultiLangTextProp",
            new MultiLangEnumBridge("多语言文本", "FieldTypeEnum_1", "hr-hpfs-business")),

    LONG("kd.bos.entity.property.LongProp",
            new MultiLangEnumBridge("长整数", "FieldTypeEnum_2", "hr-hpfs-business")),

    INTEGER("kd.bos.entity.property.IntegerProp",
            new MultiLangEnumBridge("整数", "FieldTypeEnum_3", "hr-hpfs-business")),

    BOOLEAN("kd.bos.entity.property.BooleanProp",
            new MultiLangEnumBridge("布尔", "FieldTypeEnum_4", "hr-hpfs-business")),

    DATE_TIME("kd.bos.entity.property.DateTimeProp",
            new MultiLangEnumBridge("日期", "FieldTypeEnum_5", "hr-hpfs-business")),

    DECIMAL("kd.bos.entity.property.DecimalProp",
            new MultiLangEnumBridge("小数", "FieldTypeEnum_6", "hr-hpfs-business")),

    BASEDATA("kd.bos.entity.property.BasedataProp",
            new MultiLangEnumBridge("基础资料", "FieldTypeEnum_7", "hr-hpfs-business")),

    /**
     * Multi-select base data has its own constant, because the lookup matches exact class names
     * and never falls back to a parent type.
     */
    MUL_BASEDATA("kd.bos.entity.property.MulBasedataProp",
            new MultiLangEnumBridge("多选基础资料", "FieldTypeEnum_8", "hr-hpfs-business"));

    private final String className;

    private final MultiLangEnumBridge multiLangEnumBridge;

    FieldTypeEnum(String className, MultiLangEnumBridge multiLangEnumBridge) {
        this.className = className;
        this.multiLangEnumBridge = multiLangEnumBridge;
    }

    /**
     * Callers load the text through the bridge, so the label follows the current language.
     */
    public MultiLangEnumBridge getMultiLangEnumBridge() {
        return multiLangEnumBridge;
    }

    /**
     * The type of a property class, by its full name; null for a class that is not listed.
     */
    public static FieldTypeEnum getFieldTypeByClassName(String className) {
        // The comparison uses the exact full class name, so a subclass of a listed property class,
        // or a null name, returns null.
        for (FieldTypeEnum value : values()) {
            if (value.className.equals(className)) {
                return value;
            }
        }
        return null;
    }
}
