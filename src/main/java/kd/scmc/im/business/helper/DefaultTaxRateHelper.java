/*
 * Copies the default tax rate of the bill's supplier or customer onto an entry, storing rates per
 * partner id in a map that the caller supplies.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 默认税率帮助类
 */
public class DefaultTaxRateHelper {

    /**
     * 分录未录税率编码时，税率(%)取单据头供应商或客户的默认税率，没有默认税率时为零；单据头无供应商或客户时不处理
     *
     * @param bill         单据
     * @param supOrCusKey  单据头供应商或客户字段
     * @param entry        分录
     * @param taxRateCache 供应商或客户id对应的默认税率
     */
    public static void setTaxRate(DynamicObject bill, String supOrCusKey, DynamicObject entry,
                                  Map<Long, BigDecimal> taxRateCache) {
        DynamicObject supOrCus = bill.getDynamicObject(supOrCusKey);
        if (supOrCus == null) {
            return;
        }
        // The map is filled on first use of each partner id. Later entries for the same partner
        // reuse the stored rate without reading the reference again. A partner with no default
        // rate is stored as zero.
        BigDecimal taxRate = taxRateCache.computeIfAbsent(supOrCus.getLong("id"), id -> {
            BigDecimal defaultRate = supOrCus.getBigDecimal("taxrate.taxrate");
            return defaultRate == null ? BigDecimal.ZERO : defaultRate;
        });
        // Whenever a partner is set, the entry's taxrate is overwritten.
        entry.set("taxrate", taxRate);
    }
}
