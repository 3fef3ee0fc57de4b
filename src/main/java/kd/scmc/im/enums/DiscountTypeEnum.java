/*
 * Maps each discount method to its stored code: A for a rate, B for a per-unit amount, NULL for
 * none.
 */
package kd.scmc.im.enums;

/**
 * 折扣方式
 */
public enum DiscountTypeEnum {
    /** 折扣率(%) */
    DISRATE("A"),
    /** 单位折扣额 */
    UNITDIS("B"),
    /** 空 */
    NULL("NULL");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
