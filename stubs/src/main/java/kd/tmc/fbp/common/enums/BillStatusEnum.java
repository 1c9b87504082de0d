// Stand-in for the Kingdee Cosmic treasury class of this name: the bill statuses.
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A", "暂存"), SUBMIT("B", "已提交"), AUDIT("C", "已审核");

    private final String value;
    private final String name;

    BillStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public static String getName(String value) {
        for (BillStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status.name;
            }
        }
        return "";
    }

    public static boolean isSave(String value) {
        return SAVE.value.equals(value);
    }

    public static boolean isSubmit(String value) {
        return SUBMIT.value.equals(value);
    }

    public static boolean isAudit(String value) {
        return AUDIT.value.equals(value);
    }
}
