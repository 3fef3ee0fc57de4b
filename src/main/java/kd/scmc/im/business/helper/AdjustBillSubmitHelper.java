/*
 * Detects whether an adjustment entry's after-values differ from its before-values, field by
 * field, finding the paired field by appending 1 to each name.
 */
package kd.scmc.im.business.helper;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 调整单提交帮助类
 */
public class AdjustBillSubmitHelper {

    /**
     * 转换后分录相对转换前分录是否有变化：转换后分录的字段名为转换前字段名加"1"（如 warehouse1）；
     * 基础资料按主键比较，空值与空字符串相同
     */
    public static boolean hasChange(DynamicObject beforeEntry, DynamicObject afterEntry, String[] fields) {
        for (String field : fields) {
            // Returns on the first differing field, and an empty field list yields false; e.g.
            // fields {"warehouse"} compares warehouse with warehouse1 by primary key.
            if (!Objects.equals(plain(beforeEntry.get(field)), plain(afterEntry.get(field + "1")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Normalises values so that references compare by primary key and an empty string counts as
     * null.
     */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return "".equals(value) ? null : value;
    }
}
