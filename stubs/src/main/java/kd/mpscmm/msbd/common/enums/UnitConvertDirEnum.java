// Replacement for the supply-chain base module's unit conversion directions of a material.
package kd.mpscmm.msbd.common.enums;

public enum UnitConvertDirEnum {
    /** stock unit to second unit */
    UINV_U2ND("A"),
    /** second unit to stock unit */
    U2ND_UINV("B"),
    /** both ways */
    UINVANDU2ND("C");

    private final String value;

    UnitConvertDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
