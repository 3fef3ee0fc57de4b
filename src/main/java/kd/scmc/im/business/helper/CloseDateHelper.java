/*
 * Fills a bill's book date from its business date when none is set.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.utils.DateUtils;

/**
 * 记账日期帮助类
 */
public class CloseDateHelper {

    /**
     * 计算记账日期：未填写时，取业务日期当天；已填写的保留
     */
    public static void initBookDate(String entityKey, DynamicObject bill) {
        // Only a missing book date is written, so calling this again never overrides a date
        // already entered.
        if (bill.getDate("bookdate") == null) {
            bill.set("bookdate", DateUtils.getDate(bill.getDate("biztime")));
        }
    }
}
