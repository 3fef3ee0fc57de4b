/*
 * Turns a unit's stored rounding code, 0 to 6, into a java.math.RoundingMode.
 */
package kd.scmc.im.enums;

import java.math.RoundingMode;

/**
 * 计量单位的舍入类型（precisionaccount 中保存的舍入码）
 */
public enum PrecisionAccountEnum {
    UP(0, RoundingMode.UP),
    DOWN(1, RoundingMode.DOWN),
    CEILING(2, RoundingMode.CEILING),
    FLOOR(3, RoundingMode.FLOOR),
    HALF_UP(4, RoundingMode.HALF_UP),
    HALF_DOWN(5, RoundingMode.HALF_DOWN),
    HALF_EVEN(6, RoundingMode.HALF_EVEN);

    private final int value;
    private final RoundingMode mode;

    PrecisionAccountEnum(int value, RoundingMode mode) {
        this.value = value;
        this.mode = mode;
    }

    /**
     * 舍入码对应的舍入方式，未知的码按四舍五入
     */
    public static RoundingMode getEnumByVal(int val) {
        // Linear search over the seven constants; code 5, for example, returns HALF_DOWN.
        for (PrecisionAccountEnum e : values()) {
            if (e.value == val) {
                return e.mode;
            }
        }
        // Any code outside 0 to 6, such as 7 or -1, falls back to HALF_UP, which is the same mode
        // code 4 gives.
        return RoundingMode.HALF_UP;
    }
}
