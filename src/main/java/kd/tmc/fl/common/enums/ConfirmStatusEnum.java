/*
 * The single confirmation state of a rent payment bill; getValue returns the code string
 * "yetconfirm" rather than the label.
 */
package kd.tmc.fl.common.enums;

/**
 * @Description: 租金支付单确认状态
 */
public enum ConfirmStatusEnum {
    YETCONFIRM("yetconfirm", "已确认");

    private final String value;
    private final String name;

    ConfirmStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
