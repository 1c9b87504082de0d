/*
 * The lease type of a financing product, stored as a lowercase code string.
 */
package kd.tmc.fl.common.enums;

/**
 * @Description: 融资品种的租赁类型
 */
public enum FinanceLeaseTypeEnum {
    //直接融资租赁：承租方取得租赁物，不收款
    FINANCELEASE("financelease", "直接融资租赁"),
    //售后回租
    SALELEASEBACK("saleleaseback", "售后回租");

    private final String value;
    private final String name;

    FinanceLeaseTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * This is true only for the exact code "financelease"; null, "saleleaseback" or any other code
     * gives false.
     */
    public static boolean isFinanceLease(String value) {
        return FINANCELEASE.value.equals(value);
    }
}
