/*
 * Maps the base data usage status to its stored code: 1 for usable, 0 for disabled.
 */
package kd.scmc.im.enums;

/**
 * 基础资料使用状态
 */
public enum EnableStatusEnum {
    /** 可用 */
    ENABLE("1"),
    /** 禁用 */
    DISABLE("0");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
