/*
 * Maps the change carrier to the code stored in the guide's carrier field; the one constant, bill,
 * stores "1".
 */
package kd.hr.hpfs.common.enums;

/**
 * 变动载体（变动指南 hpfs_chgguidebase.carrier）。
 */
public enum ChgCarrierEnum {

    /**
     * 单据
     */
    CARRIER_BILL("1");

    private final String code;

    ChgCarrierEnum(String code) {
        this.code = code;
    }

    /**
     * The stored string code used when comparing against the guide's carrier field.
     */
    public String getCode() {
        return code;
    }
}
