/*
 * Recomputes the money fields of each bill entry from quantity, a unit price, a tax rate given in
 * percent and an optional per-line discount. The header flag istax picks the driving price. With
 * tax included, amounts are built from the tax-inclusive price and the net amount is backed out by
 * dividing by one plus the rate. Otherwise the net amount is built first and tax is added on top.
 * Precision lookup and null handling come from SimpleAlgorithmForBotp, and both branches take the
 * discounted unit price from the discount helper.
 */
package kd.scmc.im.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.enums.DiscountTypeEnum;

/**
 * 含税单据分录金额计算：按数量、单价（或含税单价）、税率（%）和折扣重算分录金额
 */
public class TaxAlgorithmForBotp {

    private final DynamicObject bill;

    public TaxAlgorithmForBotp(DynamicObject bill) {
        this.bill = bill;
    }

    /**
     * 重算每行分录的单价、含税单价、折扣额、金额、税额和价税合计；单价按币别的单价精度，金额按币别的金额精度。
     * 含税时以含税单价为准，否则以单价为准；空值按零计。
     */
    public void reCalFields() {
        // Unlike SimpleAlgorithmForBotp, the currency field key is fixed to currency here.
        int amtPrecision = SimpleAlgorithmForBotp.getPrecision(bill, "currency", "amtprecision");
        int pricePrecision = SimpleAlgorithmForBotp.getPrecision(bill, "currency", "priceprecision");
        // The flag is read once for the whole bill, so every entry goes through the same branch.
        boolean isTax = bill.getBoolean("istax");
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            BigDecimal qty = SimpleAlgorithmForBotp.valueOf(entry, "qty");
            // The percent becomes a fraction, e.g. 13 becomes 0.13 and taxFactor becomes 1.13;
            // dividing by one hundred always terminates, so no scale is needed.
            BigDecimal taxRate = SimpleAlgorithmForBotp.valueOf(entry, "taxrate").divide(BigDecimalConstants.ONEHUNDRED);
            BigDecimal taxFactor = BigDecimal.ONE.add(taxRate);
            BigDecimal amount;
            BigDecimal amountAndTax;
            BigDecimal discountAmount;
            if (isTax) {
                BigDecimal priceAndTax = SimpleAlgorithmForBotp.valueOf(entry, "priceandtax");
                // The net price comes from the undiscounted tax-inclusive price; the discount only
                // affects the amounts below.
                entry.set("price", priceAndTax.divide(taxFactor, pricePrecision, RoundingMode.HALF_UP));
                // Example: priceandtax 11.3, qty 10, rate 13, discount rate 10 give a discounted
                // price of 10.17 and amountAndTax 101.70; amount is then 101.70 / 1.13 = 90.00,
                // discountAmount is 113.00 - 101.70 = 11.30, and taxamount is 11.70.
                amountAndTax = qty.multiply(discount(entry, priceAndTax)).setScale(amtPrecision, RoundingMode.HALF_UP);
                amount = amountAndTax.divide(taxFactor, amtPrecision, RoundingMode.HALF_UP);
                discountAmount = qty.multiply(priceAndTax).setScale(amtPrecision, RoundingMode.HALF_UP).subtract(amountAndTax);
            } else {
                BigDecimal price = SimpleAlgorithmForBotp.valueOf(entry, "price");
                entry.set("priceandtax", price.multiply(taxFactor).setScale(pricePrecision, RoundingMode.HALF_UP));
                amount = qty.multiply(discount(entry, price)).setScale(amtPrecision, RoundingMode.HALF_UP);
                // Tax is rounded on its own before being added; e.g. price 10, qty 3, rate 13 and
                // no discount give amount 30.00, tax 3.90 and amountandtax 33.90.
                amountAndTax = amount.add(amount.multiply(taxRate).setScale(amtPrecision, RoundingMode.HALF_UP));
                // discountAmount is the undiscounted line total minus the discounted one, both at
                // amount precision; it is zero when no discount type applies.
                discountAmount = qty.multiply(price).setScale(amtPrecision, RoundingMode.HALF_UP).subtract(amount);
            }
            entry.set("discountamount", discountAmount);
            entry.set("amount", amount);
            // taxamount is taken as the difference, so amount plus taxamount equals amountandtax
            // exactly in both branches.
            entry.set("taxamount", amountAndTax.subtract(amount));
            entry.set("amountandtax", amountAndTax);
        }
    }

    /**
     * 折后单价：折扣率(%)按比例折扣，单位折扣额直接扣减，无折扣时不变
     */
    private static BigDecimal discount(DynamicObject entry, BigDecimal price) {
        String discountType = entry.getString("discounttype");
        BigDecimal discountRate = SimpleAlgorithmForBotp.valueOf(entry, "discountrate");
        if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            // For the rate type, discountrate is a percentage off: price 10 with rate 15 gives 10
            // × 85 / 100 = 8.5.
            return price.multiply(BigDecimalConstants.ONEHUNDRED.subtract(discountRate)).divide(BigDecimalConstants.ONEHUNDRED);
        }
        if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
            // For the unit type, discountrate holds a money amount taken off each unit: price 10
            // with 1.5 gives 8.5.
            return price.subtract(discountRate);
        }
        // Any other or empty discount type leaves the price as given.
        return price;
    }
}
