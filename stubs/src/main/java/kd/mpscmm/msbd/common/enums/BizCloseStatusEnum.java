// Replacement for the supply-chain base module's business close status.
package kd.mpscmm.msbd.common.enums;

public enum BizCloseStatusEnum {
    OPEN("A"),
    CLOSE("B");

    private final String value;

    BizCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
