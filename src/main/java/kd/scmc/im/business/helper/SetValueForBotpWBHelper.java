/*
 * Seeds the remaining write-back quantities of imported purchase inbound and sales outbound bills
 * from each entry's own quantities.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入单据的反写字段赋值：导入的单据没有上下游反写，剩余可反写的数量就是分录的数量
 */
public class SetValueForBotpWBHelper {

    /**
     * 采购入库单：未开票数量、未开票基本数量
     */
    public static void purInSetValueByImport(DynamicObject bill) {
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            // Quantity and base quantity are copied as read, so a null qty stays null.
            entry.set("remaininvoiceqty", entry.getBigDecimal("qty"));
            entry.set("remaininvoicebaseqty", entry.getBigDecimal("baseqty"));
        }
    }

    /**
     * 销售出库单：可退货数量、可退货基本数量
     */
    public static void salOutSetValueByImport(DynamicObject bill) {
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            // Same pattern, for the returnable quantities on sales outbound entries.
            entry.set("remainreturnqty", entry.getBigDecimal("qty"));
            entry.set("remainreturnbaseqty", entry.getBigDecimal("baseqty"));
        }
    }
}
