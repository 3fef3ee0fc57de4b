/*
 * Validates and prepares imported warehouse setup rows before handing the survivors to the base
 * batch import save. save first runs cacheBaseData, which rejects rows without an organization
 * number or with one that matches no org record, and which fills the instance caches: the current
 * user's permitted organizations, inventory materials per organization, operators from groups of
 * type "KCZ", and warehouse numbers. beforeImportBill then checks each row against those caches
 * and removes any row that fails one check. Caches live in instance fields, so they survive across
 * save calls on the same plugin and grow with each batch.
 */
package kd.scmc.im.opplugin.importop;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;

/**
 * 多【开启部分负库存，开启全部负库存】的处理
 *
 */
public class WarehouseSetupImportOp extends BatchImportPlugin {

    /**
     * Organization number to a map from material master number to its bd_materialinventoryinfo
     * record; filled in cacheBaseData and read in handleRowData.
     */
    private Map<String, Map<String, DynamicObject>> materialDymOrgMap = new HashMap<>(); //组织缓存字典
    /**
     * Organization number to a one-element list holding that organization's base data filter; the
     * key also marks an organization as already resolved, so its bos_org lookup runs once.
     */
    private Map<String, List<QFilter>> orgAndBaseFilter = new HashMap<>(); //组织缓存字典
    /**
     * Numbers of operators found in operator groups of type "KCZ"; an operator row passes only if
     * its number is here.
     */
    private Set<Object> bizOperatorSet = new HashSet<>(); //业务员
    /**
     * User id to the organization numbers that user may use for im_warehousesetup;
     * getHasPermissionOrgs replaces the whole map and fills only the current user.
     */
    private Map<String, List<String>> userToPermissOrgs = new HashMap<>(16);
    /**
     * Numbers of warehouses with status "C" and enable "1", used to accept or reject each row's
     * warehouse.
     */
    private Set<Object> wareHouses = new HashSet<>();

    /**
     * Order matters: caching must run before validation, because handleRowData reads every cache
     * without loading anything itself. If every row is rejected, null is returned and the base
     * save is skipped.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        this.cacheBaseData(rowdatas, logger);
        this.beforeImportBill(rowdatas, logger);
        if (rowdatas.isEmpty()) {
            return null;
        }
        return super.save(rowdatas, logger);
    }

    /**
     * Each call to handleRowData advances the iterator by exactly one element, so every row is
     * visited once and rejected rows are removed safely during the loop.
     */
    protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while (iterator.hasNext()) {
            handleRowData(logger, iterator);
        }
    }

    /**
     * Checks run in a fixed order: permission, warehouse, materials, operators. The first failure
     * logs against the row's start index, removes the row and stops checking it.
     */
    private void handleRowData(ImportLogger logger, Iterator<ImportBillData> iterator) {
        ImportBillData rowdata = iterator.next();
        int index = rowdata.getStartIndex();
        JSONObject data = rowdata.getData();
        // Every accepted row is saved with enable set to "1", whatever the file held.
        data.put("enable", "1");
        @SuppressWarnings("unchecked")
        Map<String, Object> orgMap = (Map<String, Object>)data.get("org");
        String orgNum = (String)orgMap.get("number");
        Map<String, DynamicObject> materialDymMap = materialDymOrgMap.get(orgNum);
        
        RequestContext requestContext = RequestContext.get();
        String currUserId = requestContext.getUserId();
        // Not null here, because cacheBaseData always leaves an entry for the current user, an
        // empty list when no organization is permitted.
        List<String> hasPermissionOrgs = userToPermissOrgs.get(currUserId);
        
        Boolean hasPermission = Boolean.FALSE;
        // Linear scan of the permitted organization numbers; orgNum is non-blank because
        // cacheBaseData already removed rows with a blank number.
        for (String org : hasPermissionOrgs) {
            if (orgNum.equals(org)) {
                hasPermission = Boolean.TRUE;
                break;
            }
        }
        
        if (!hasPermission) {
            logger.log(index,
                ResManager.loadKDString("库存组织没有权限或者不是库存组织。", "WarehouseSetupImportOp_2", "scmc-im-opplugin", new Object[0])).fail();
            iterator.remove();
            return;
        }

        // The two flags are kept exclusive: a row with partial negative inventory true and all
        // negative inventory true is saved with all negative inventory false. A null or false flag
        // leaves the other one untouched.
        Boolean isallowpartialneginv = data.getBoolean("isallowpartialneginv");
        if (isallowpartialneginv != null && isallowpartialneginv) {
            // 如果当前设置了开启部分负库存，则强制改为关闭全部负库存
            data.put("isallowallneginv", Boolean.FALSE);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> wareHouse = (Map<String, Object>)data.get("warehouse");
        if (wareHouse == null) {
            logger.log(index,
                ResManager.loadKDString("没有填入仓库信息。", "WarehouseSetupImportOp_3", "scmc-im-opplugin",
                    new Object[0])).fail();
            iterator.remove();
            return;
        }
        String wareHouseNum = (String)wareHouse.get("number");
        // Only number matching against the cached set, so a disabled or non-"C" warehouse fails
        // the same way as a missing one.
        if (!wareHouses.contains(wareHouseNum)) {
            logger.log(index, String
                .format(ResManager.loadKDString("编码为%s的仓库不存在或已禁用或不是审核状态。", "WarehouseSetupImportOp_4", "scmc-im-opplugin",
                    new Object[0]), wareHouseNum))
                .fail();
            iterator.remove();
            return;
        }

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> listData = (List<Map<String, Object>>)data.get("materialentity");
        // One unknown material rejects the whole row. Rows without a material are skipped, and
        // materialgrpnumber is cleared on each row that passes.
        for (Map<String, Object> row : listData) {
            @SuppressWarnings("unchecked")
            Map<String, Object> material = (Map<String, Object>)row.get("materialnumber");
            if (material == null)
                continue;
            String materialNum = (String)material.get("number");
            // Materials that the batch query did not return never enter the map, so they are
            // reported here.
            DynamicObject materialDym = materialDymMap.get(materialNum);
            if (materialDym == null) {
                logger.log(index, String.format(
                    ResManager.loadKDString("编码为:%s的物料不存在。", "WarehouseSetupImportOp_5", "scmc-im-opplugin",
                        new Object[0]), materialNum))
                    .fail();
                iterator.remove();
                return;
            }

            // 导入的物料添加后，物料分组自动清空
            row.put("materialgrpnumber", null);
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> listOperatorData = (List<Map<String, Object>>)data.get("operatorentity");
        for (Map<String, Object> row : listOperatorData) {
            
            @SuppressWarnings("unchecked")
            Map<String, Object> operator = (Map<String, Object>)row.get("operatoruser");
            if (operator == null)
                continue;
            // The key to read is the value of the operator's "importprop" entry, or "number" when
            // it has none. If importprop is "name", for example, the value under "name" is checked
            // against the cached numbers.
            String operatorNum = (String)operator.get(operator.getOrDefault("importprop", "number"));
            Boolean operatorCheck = this.bizOperatorSet.contains(operatorNum);
            if (!operatorCheck) {
                logger.log(index, String.format(ResManager.loadKDString("编码为:%s的业务员不存在或不为库存组类型的业务员。",
                    "WarehouseSetupImportOp_0", "scmc-im-opplugin", new Object[0]), operatorNum))
                    .fail();
                iterator.remove();
                return;
            }
        }
    }

    /**
     * First pass over the rows: validates the organization and collects, per organization, the
     * material numbers not yet cached. Second pass: one query per organization loads those
     * materials.
     */
    protected void cacheBaseData(List<ImportBillData> rowdatas, ImportLogger logger) {
        Map<String, Set<Object>> materialNumsMap = new HashMap<>(16); // 某个库存组织下的待校验物料
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        RequestContext requestContext = RequestContext.get();
        String currUserId = requestContext.getUserId();
        List<String> hasPermissionOrgs = userToPermissOrgs.get(currUserId);
        // The permission lookup is repeated only when the current user has no cached list or an
        // empty one, so a user with no permitted organization triggers a new query on every batch.
        if (hasPermissionOrgs == null || hasPermissionOrgs.isEmpty()) {
            userToPermissOrgs = getHasPermissionOrgs();
            hasPermissionOrgs = userToPermissOrgs.get(currUserId);
        }
        while (iterator.hasNext()) {
            ImportBillData rowdata = iterator.next();
            JSONObject data = rowdata.getData();
            int index = rowdata.getStartIndex();
            @SuppressWarnings("unchecked")
            Map<String, Object> orgMap = (Map<String, Object>)data.get("org");
            if (orgMap == null) {
                logger.log(index,
                    ResManager.loadKDString("库存组织不能为空。", "WarehouseSetupImportOpInvOrgEmpty",
                        "scmc-im-opplugin", new Object[0]))
                    .fail();
                iterator.remove();
                continue;
            }

            String orgNum = (String)orgMap.get("number");

            if (StringUtils.isBlank(orgNum)) {
                logger.log(index,
                    ResManager.loadKDString("库存组织不能为空。", "WarehouseSetupImportOpInvOrgEmpty",
                        "scmc-im-opplugin", new Object[0]))
                    .fail();
                iterator.remove();
                continue;
            }

            Map<String, DynamicObject> materialCacheMap = materialDymOrgMap.get(orgNum);
            // A missing organization is not stored, so each later row naming it repeats the lookup
            // and fails again.
            if (!orgAndBaseFilter.containsKey(orgNum)) {
                QFilter qFilter = new QFilter("number", "=", orgNum);
                DynamicObject org = BusinessDataServiceHelper
                    .loadSingleFromCache("bos_org", "id,number", qFilter.toArray());
                if (org == null) {
                    logger.log(index,
                        String.format(
                            ResManager.loadKDString("编码为%s的库存组织不存在。", "WarehouseSetupImportOp_1",
                                "scmc-im-opplugin", new Object[0]),
                            orgNum))
                        .fail();
                    iterator.remove();
                    continue;
                }
                // The filter is cached for the organization's primary key, so the material query
                // is scoped to that organization's visible base data.
                QFilter baseDataFilter =
                    BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long)org.getPkValue());
                List<QFilter> orgAndFilter = new ArrayList<>();
                orgAndFilter.add(baseDataFilter);
                orgAndBaseFilter.put(orgNum, orgAndFilter);
            }
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> listData = (List<Map<String, Object>>)data.get("materialentity");
            // Example: two rows for organization A with materials M1 and M2, where M1 is cached
            // from an earlier batch, put only M2 into A's set. Duplicates fold because the set is
            // a HashSet.
            for (Map<String, Object> row : listData) {
                @SuppressWarnings("unchecked")
                Map<String, Object> material = (Map<String, Object>)row.get("materialnumber");
                if (material == null) {
                    continue;
                }
                String materialNum = (String)material.get("number");
                // When materialCacheMap is null, nothing is cached yet for this organization, so
                // every material number is collected.
                if (materialCacheMap != null && materialCacheMap.containsKey(materialNum)) {
                    continue;
                }
                Set<Object> materialNums = materialNumsMap.get(orgNum);
                if (materialNums == null) {
                    materialNums = new HashSet<Object>();
                    materialNumsMap.put(orgNum, materialNums);
                }
                materialNums.add(materialNum);
            }
        }
        // Organizations whose every material row was empty or already cached have no entry and
        // cost no query.
        if (materialNumsMap.size() > 0) {
            Iterator<Map.Entry<String, Set<Object>>> mIterator = materialNumsMap.entrySet().iterator();
            while (mIterator.hasNext()) {
                Map.Entry<String, Set<Object>> next = mIterator.next();
                String orgNum = next.getKey();
                Set<Object> materialNums = next.getValue();
                List<QFilter> orgAndFilter = orgAndBaseFilter.get(orgNum);
                // Skips any organization that has no cached filter; a missing filter means no
                // material query runs for it.
                if (orgAndFilter == null)
                    continue;
                QFilter baseDataFilter = orgAndFilter.get(0);
                // The material list is joined to a new filter, so the cached filter of this
                // organization stays as it is for the materials of later batches.
                QFilter materialFilter = new QFilter("masterid.number", "in", materialNums).and(baseDataFilter);
                // Results are merged into the organization's map and never cleared, so materials
                // found in one batch are reused by later batches.
                Map<Object, DynamicObject> materialDymLoad = BusinessDataServiceHelper
                    .loadFromCache("bd_materialinventoryinfo", materialFilter.toArray());
                Map<String, DynamicObject> materialDymMap = materialDymOrgMap.get(orgNum);
                if (materialDymMap == null) {
                    materialDymMap = new HashMap<>(16);
                    materialDymOrgMap.put(orgNum, materialDymMap);
                }
                for (DynamicObject materialDym : materialDymLoad.values()) {
                    // Keyed by the master number, the same value read from materialnumber.number
                    // in the import row.
                    materialDymMap.put(materialDym.getString("masterid.number"), materialDym);
                }
            }
        }
        // Operators and warehouses are reloaded on every save; both sets are only added to, never
        // cleared.
        this.cache4BizOperator();
        this.cacheWareHouses();
    }

    /**
     * Walks each matching group's entryentity rows and records the number of each linked operator.
     * Entries without an operator are ignored.
     */
    protected void cache4BizOperator() {
        QFilter opergrpFilter = new QFilter("operatorgrouptype", "=", "KCZ");
        Map<Object, DynamicObject> bizOperators = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
            "id,entryentity.operator", opergrpFilter.toArray());
        // An operator listed in several groups adds one set element, since the set drops
        // duplicates.
        for (DynamicObject bizOperator : bizOperators.values()) {
            DynamicObjectCollection entryentity = bizOperator.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                DynamicObject operator = entry.getDynamicObject("operator");
                if (operator != null) {
                    String number = operator.getString("number");
                    this.bizOperatorSet.add(number);
                }
            }
        }
    }

    /**
     * Loads only the number field of warehouses matching status "C" and enable "1".
     */
    protected void cacheWareHouses() {
        QFilter wareHouseFilter = new QFilter("status", "=", "C");
        wareHouseFilter.and(new QFilter("enable", "=", "1"));
        Map<Object, DynamicObject> bizWareHouses =
            BusinessDataServiceHelper.loadFromCache("bd_warehouse", "number", wareHouseFilter.toArray());
        // Null values in the loaded map are skipped before reading the number.
        for (DynamicObject bizWareHouse : bizWareHouses.values()) {
            if (bizWareHouse == null) {
                continue;
            }
            String wareHouseNum = bizWareHouse.getString("number");
            this.wareHouses.add(wareHouseNum);
        }
    }
    
    /**
     * Returns a new map with one key, the current user's id. That key maps to the organization
     * numbers permitted for im_warehousesetup, or to an empty list when none are returned.
     */
    protected Map<String, List<String>> getHasPermissionOrgs() {
        // 获取当前用户信息
        RequestContext requestContext = RequestContext.get();
        String currUserId = requestContext.getUserId();
        
        Map<String, List<String>> userToPermissOrgs = new HashMap<>(16);
        
        List<Map<String, String>> hasPermissionOrgs =
            NewInvOrgHelper.getPermissionOrgsByAppId("im_warehousesetup", null);

        // An empty list rather than a missing key keeps handleRowData's loop safe and makes it
        // reject every row.
        if (hasPermissionOrgs == null || hasPermissionOrgs.isEmpty()) {
            userToPermissOrgs.put(currUserId, new ArrayList<>(10));
            return userToPermissOrgs;
        }

        // The containsKey check creates the list on the first organization. Later organizations
        // are appended in the order the helper returns them.
        for (Map<String, String> orgData : hasPermissionOrgs) {
            if (!userToPermissOrgs.containsKey(currUserId)) {
                userToPermissOrgs.put(currUserId, new ArrayList<>(10));
            }
            userToPermissOrgs.get(currUserId).add(orgData.get("number"));
        }

        return userToPermissOrgs;
    }

}
