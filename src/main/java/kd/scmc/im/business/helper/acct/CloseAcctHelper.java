/*
 * Finds the latest inventory close date for each requested organisation-warehouse pair from
 * im_closeaccount records, checking pairs in memory after a broad query.
 */
package kd.scmc.im.business.helper.acct;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 库存关账帮助类
 */
public class CloseAcctHelper {

    private static final String CLOSE_ACCOUNT = "im_closeaccount";

    /**
     * 获取各组织仓库的关账日期：key 为"组织ID,仓库ID"，只含所查且有关账日期的组合，取最晚的关账记录
     */
    public static Map<String, DynamicObject> getCloseDateMap(HashMap<Long, Set<Long>> orgWarehouseMap) {
        Set<Long> warehouseIds = new HashSet<>();
        orgWarehouseMap.values().forEach(warehouseIds::addAll);
        // The query matches the cross product of organisations and warehouses, so the loop
        // rechecks each pair against the request.
        QFilter filter = new QFilter("org", "in", orgWarehouseMap.keySet()).and("warehouse", "in", warehouseIds);
        Map<String, DynamicObject> closeDateMap = new HashMap<>(16);
        for (DynamicObject close : BusinessDataServiceHelper.loadFromCache(CLOSE_ACCOUNT, filter.toArray()).values()) {
            Object orgId = close.getDynamicObject("org").getPkValue();
            Object warehouseId = close.getDynamicObject("warehouse").getPkValue();
            // Records without a close date, and records for pairs not requested, are skipped.
            if (close.getDate("closedate") == null || !orgWarehouseMap.get(orgId).contains(warehouseId)) {
                continue;
            }
            // Organisation 1 and warehouse 10 give the key "1,10". merge keeps the record with the
            // strictly later close date, so on equal dates the first one loaded stays.
            closeDateMap.merge(orgId + "," + warehouseId, close,
                    (old, cur) -> cur.getDate("closedate").after(old.getDate("closedate")) ? cur : old);
        }
        return closeDateMap;
    }
}
