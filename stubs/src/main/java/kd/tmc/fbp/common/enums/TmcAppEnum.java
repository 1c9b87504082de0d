// Stand-in for the Kingdee Cosmic treasury class of this name: the treasury apps.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    GM("gm");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
