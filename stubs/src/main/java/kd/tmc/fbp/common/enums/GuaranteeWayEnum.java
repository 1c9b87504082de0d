// Stand-in for the Kingdee Cosmic treasury class of this name: the guarantee ways of a contract.
package kd.tmc.fbp.common.enums;

public enum GuaranteeWayEnum {
    NONE("none"), ENSURE("ensure"), MORTGAGE("mortgage"), PLEDGE("pledge");

    private final String numberValue;

    GuaranteeWayEnum(String numberValue) {
        this.numberValue = numberValue;
    }

    public String getNumberValue() {
        return numberValue;
    }
}
