/*
 * Sets the deductible rate on the farm-product entries of purchase inbound bills.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 农副产品帮助类
 */
public class FarmProductsHelper {

    /**
     * 采购入库类单据中物料为农副产品的分录，扣除率(%)取物料的扣除率，物料未设扣除率时为零
     */
    public static void setDeductibleRate(DynamicObject bill) {
        // Any other bill type is returned untouched, decided by the form-name check in
        // InvoiceBizHelper.
        if (!InvoiceBizHelper.isPurInBillType(bill)) {
            return;
        }
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            // Entries whose material master is not a farm product keep their current
            // deductiblerate.
            if (entry.getBoolean("material.masterid.isfarmproduct")) {
                BigDecimal rate = entry.getBigDecimal("material.masterid.deductiblerate");
                entry.set("deductiblerate", rate == null ? BigDecimal.ZERO : rate);
            }
        }
    }
}
