/*
 * Classifies a bill as purchase inbound by comparing its entity type name with two form ids.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票业务帮助类
 */
public class InvoiceBizHelper {

    /**
     * 是否采购入库类单据（采购入库单、委外采购入库单）
     */
    public static boolean isPurInBillType(DynamicObject bill) {
        String formId = bill.getDataEntityType().getName();
        return "im_purinbill".equals(formId) || "im_ospurinbill".equals(formId);
    }
}
