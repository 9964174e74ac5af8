/*
 * Links each person identifier key used in change queries to its person-model entity, and supports
 * lookup in both directions by a linear scan over the four constants.
 */
package kd.hr.hpfs.common.enums;

/**
 * 人员标识与人员模型实体的对应：按标识查询变动记录时，标识决定实体。
 */
public enum ChgSign2EntityNumberEnum {

    PERSON("personId", "hrpi_person"),

    EMPLOYEE("employeeId", "hrpi_employee"),

    CMPEMP("cmpEmpId", "hrpi_cmpemp"),

    DEPEMP("depEmpId", "hrpi_depemp");

    private final String sign;

    private final String entityNumber;

    ChgSign2EntityNumberEnum(String sign, String entityNumber) {
        this.sign = sign;
        this.entityNumber = entityNumber;
    }

    /**
     * The entity of a sign; "" for an unknown sign.
     */
    public static String getEntityNumberBySign(String sign) {
        // Matching is exact and case-sensitive; e.g. "cmpEmpId" gives "hrpi_cmpemp", while
        // "cmpempid" or null falls through to "".
        for (ChgSign2EntityNumberEnum value : values()) {
            if (value.sign.equals(sign)) {
                return value.entityNumber;
            }
        }
        return "";
    }

    /**
     * The sign of an entity; "" for an entity that has none.
     */
    public static String getSignByEntityNumber(String entityNumber) {
        // e.g. "hrpi_depemp" gives "depEmpId"; a null or unlisted entity gives "".
        for (ChgSign2EntityNumberEnum value : values()) {
            if (value.entityNumber.equals(entityNumber)) {
                return value.sign;
            }
        }
        return "";
    }
}
