/*
 * The execution state of a rent plan row, coded as the strings "0" and "1".
 */
package kd.tmc.fl.common.enums;

/**
 * @Description: 租金计划执行状态
 */
public enum ExecuteStatusEnum {
    UNEXECUTE("0", "未执行"),
    EXECUTED("1", "已执行");

    private final String value;
    private final String name;

    ExecuteStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The comparison calls equals on the constant's value, so a null or unknown code makes both
     * checks return false instead of throwing.
     */
    public static boolean isExecuted(String value) {
        return EXECUTED.value.equals(value);
    }

    public static boolean isUnExecuted(String value) {
        return UNEXECUTE.value.equals(value);
    }
}
