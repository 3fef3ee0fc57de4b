/*
 * Shared BigDecimal constants: one hundred and the amount upper limit.
 */
package kd.scmc.im.consts;

import java.math.BigDecimal;

/**
 * 数值常量
 */
public class BigDecimalConstants {

    public static final BigDecimal ONEHUNDRED = new BigDecimal(100);

    /** 金额上限 */
    public static final BigDecimal MAX_BIGDECIMAL_VALUE = new BigDecimal("9999999999999");
}
