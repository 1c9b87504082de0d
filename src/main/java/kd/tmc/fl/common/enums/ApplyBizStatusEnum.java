/*
 * Codes for the applying and handling states of a contract change application; getValue returns
 * the lowercase code, not the Chinese label.
 */
package kd.tmc.fl.common.enums;

/**
 * @Description: 合同变更申请业务状态
 */
public enum ApplyBizStatusEnum {
    APPLYING("applying", "申请中"),
    HANDING("handing", "处理中");

    private final String value;
    private final String name;

    ApplyBizStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
