/*
 * Queries warehouse setup records for given organisation-warehouse pairs, passed as a map from
 * organisation id to its warehouse ids. Both public methods go through loadSetups, which narrows
 * the query by the union of organisations and warehouses and then keeps only the requested pairs.
 * One method adds no condition and keeps the first record per pair. The other restricts to setups
 * whose initialisation is not finished and keeps every record.
 */
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 仓库设置（im_warehousesetup）帮助类
 */
public class WarehouseHelper {

    private static final String WAREHOUSE_SETUP = "im_warehousesetup";

    /**
     * 查询组织仓库的启用日期：每个所查组织仓库至多一条仓库设置，带 org、warehouse、startdate
     */
    public static List<DynamicObject> getOrgWarehouseSetupTimeDyc(HashMap<Long, Set<Long>> orgWarehouseMap) {
        Map<String, DynamicObject> setupMap = new LinkedHashMap<>();
        for (DynamicObject setup : loadSetups(orgWarehouseMap, null)) {
            // The key joins the string forms of org and warehouse; putIfAbsent keeps the first
            // record per pair, and the LinkedHashMap preserves load order.
            setupMap.putIfAbsent(setup.getString("org") + "," + setup.getString("warehouse"), setup);
        }
        return new ArrayList<>(setupMap.values());
    }

    /**
     * 查询所查组织仓库中未结束初始化（isfinishinit 不为是）的仓库设置，按主键
     */
    public static Map<Object, DynamicObject> getAllUnInitWarehouse(HashMap<Long, Set<Long>> orgWarehouseMap) {
        Map<Object, DynamicObject> unInitMap = new LinkedHashMap<>();
        // Results are keyed by primary key, so every matching setup is kept, not one per pair.
        for (DynamicObject setup : loadSetups(orgWarehouseMap, new QFilter("isfinishinit", "!=", true))) {
            unInitMap.put(setup.getPkValue(), setup);
        }
        return unInitMap;
    }

    /**
     * 所查组织仓库组合的仓库设置，只含所查的组合
     */
    private static List<DynamicObject> loadSetups(HashMap<Long, Set<Long>> orgWarehouseMap, QFilter extraFilter) {
        Set<Long> warehouseIds = new HashSet<>();
        orgWarehouseMap.values().forEach(warehouseIds::addAll);
        // The two in-conditions are independent, so with {1: {10}, 2: {20}} the query also matches
        // organisation 1 with warehouse 20; the loop below drops such pairs.
        QFilter filter = new QFilter("org", "in", orgWarehouseMap.keySet()).and("warehouse", "in", warehouseIds);
        if (extraFilter != null) {
            filter.and(extraFilter);
        }
        List<DynamicObject> setups = new ArrayList<>();
        for (DynamicObject setup : BusinessDataServiceHelper.loadFromCache(WAREHOUSE_SETUP, filter.toArray()).values()) {
            Object orgId = setup.getDynamicObject("org").getPkValue();
            // A record passes only when its warehouse is among those requested for its own
            // organisation.
            if (orgWarehouseMap.get(orgId).contains(setup.getDynamicObject("warehouse").getPkValue())) {
                setups.add(setup);
            }
        }
        return setups;
    }
}
