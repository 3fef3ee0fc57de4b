/*
 * Recomputes entry amounts of a bill with no tax split, rounding with the precisions of the bill's
 * currency. reCalFields builds the amount from quantity and price. reCalInitFields takes the
 * entered amount as given and derives the price from it. The two package-level helpers fall back
 * to precision 2 and to zero for null values, and the tax algorithm reuses them, so those
 * fallbacks apply there too.
 */
package kd.scmc.im.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 不含税单据分录金额计算：金额 = 数量 × 单价，按单据币别的精度
 */
public class SimpleAlgorithmForBotp {

    /**
     * The bill whose billentry rows both recalculation methods rewrite in place.
     */
    private final DynamicObject bill;

    /** 单据头上币别字段的标识 */
    private final String currencyKey;

    public SimpleAlgorithmForBotp(DynamicObject bill) {
        // Uses the header field named currency as the currency source.
        this(bill, "currency");
    }

    /**
     * Any header field that references a currency record can be named here.
     */
    public SimpleAlgorithmForBotp(DynamicObject bill, String currencyKey) {
        this.bill = bill;
        this.currencyKey = currencyKey;
    }

    /**
     * 重算每行分录的金额 = 数量 × 单价，按币别的金额精度；空值按零计
     */
    public void reCalFields() {
        int amtPrecision = getPrecision(bill, currencyKey, "amtprecision");
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            // Rounding is applied once to the full product; e.g. qty 3 and price 1.005 give 3.015,
            // stored as 3.02 at amount precision 2.
            entry.set("amount", valueOf(entry, "qty").multiply(valueOf(entry, "price"))
                    .setScale(amtPrecision, RoundingMode.HALF_UP));
        }
    }

    /**
     * 期初单据以录入的金额为准：金额按币别的金额精度，单价 = 金额 / 数量，按币别的单价精度；数量为零时单价为零
     */
    public void reCalInitFields() {
        int amtPrecision = getPrecision(bill, currencyKey, "amtprecision");
        int pricePrecision = getPrecision(bill, currencyKey, "priceprecision");
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            // The amount is rounded before the division, so the derived price follows the stored
            // amount rather than the raw input.
            BigDecimal amount = valueOf(entry, "amount").setScale(amtPrecision, RoundingMode.HALF_UP);
            BigDecimal qty = valueOf(entry, "qty");
            entry.set("amount", amount);
            // Example: amount 10 and qty 3 at price precision 4 give 3.3333. The zero check avoids
            // the ArithmeticException that dividing by zero would raise.
            entry.set("price", qty.signum() == 0 ? BigDecimal.ZERO : amount.divide(qty, pricePrecision, RoundingMode.HALF_UP));
        }
    }

    /**
     * 单据币别的精度，单据无币别时为2
     */
    static int getPrecision(DynamicObject bill, String currencyKey, String precisionKey) {
        DynamicObject currency = bill.getDynamicObject(currencyKey);
        // getInt reads the named precision field of the referenced currency record.
        return currency == null ? 2 : currency.getInt(precisionKey);
    }

    /**
     * 分录的数值，空值按零计
     */
    static BigDecimal valueOf(DynamicObject entry, String key) {
        BigDecimal value = entry.getBigDecimal(key);
        return value == null ? BigDecimal.ZERO : value;
    }
}
