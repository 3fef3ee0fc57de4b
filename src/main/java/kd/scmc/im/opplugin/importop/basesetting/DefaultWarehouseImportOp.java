/*
 * Imports material default-warehouse rows in batches, checking each row against caches before
 * passing what is left to the platform's save. The caches hold the current user's permitted orgs,
 * org base-data filters, per-org material inventory records, material group numbers, and
 * warehouses with their enabled locations. Every cache is filled before any row is checked,
 * because the checks only read the caches and never query. A row that fails is logged and removed
 * from the shared list. If no rows remain, no save runs.
 */
package kd.scmc.im.opplugin.importop.basesetting;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.NewInvOrgHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 物料默认仓库---导入
 */
public class DefaultWarehouseImportOp extends BatchImportPlugin {


    private static final String SCMC_IM_OPPLUGIN = "scmc-im-opplugin";
    /**
     * Org number, then master material number, maps to that org's inventory-info record.
     * cacheMateriel fills it and handleRowData reads it.
     */
    private final Map<String, Map<String, DynamicObject>> materialDymOrgMap = new HashMap<>(16);
    /**
     * Warehouse number maps to the numbers of its enabled locations. Only warehouses with status
     * "C" and enabled appear as keys.
     */
    private final Map<Object, Set<Object>> wareHouses = new HashMap<>(16);
    /**
     * First holds the group numbers gathered from rows. cacheMaterielGrp then replaces them with
     * only the numbers found enabled.
     */
    private final Set<String> materielGrps = new HashSet<>(16);
    /**
     * Org number maps to a one-entry map from the org record to its base-data filter. Having a key
     * also means the org number was already resolved.
     */
    private final Map<String, Map<DynamicObject, QFilter>> orgAndBaseFilter = new HashMap<>();
    /**
     * User id maps to the org numbers that user may manage. It is reloaded only when the current
     * user's entry is missing or empty.
     */
    private Map<String, Set<String>> userToPermissOrgs = new HashMap<>(16);


    /**
     * The order matters: cacheBaseData both fills the caches and removes rows with a missing or
     * unknown org, and only then can beforeImportBill validate against those caches.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        try (TraceSpan span = Tracer.create("DefaultWarehouseImportOp", "cacheBaseData")) {
            this.cacheBaseData(rowdatas, logger);
        }
        try (TraceSpan span = Tracer.create("DefaultWarehouseImportOp", "beforeImportBill")) {
            this.beforeImportBill(rowdatas, logger);
        }
        if (rowdatas != null && !rowdatas.isEmpty()) {
            return super.save(rowdatas, logger);
        }
        return null;
    }

    /**
     * Each handleRowData call consumes exactly one row through the shared iterator, so every pass
     * of the loop advances by one row. Removals go through the iterator, so the list shrinks in
     * place.
     */
    protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while (iterator.hasNext()) {
            handleRowData(logger, iterator);
        }
    }

    /**
     * Checks run in this order: permission, then material or material group, then warehouse, then
     * location. The first failure logs, removes the row and returns.
     */
    private void handleRowData(ImportLogger logger, Iterator<ImportBillData> iterator) {
        ImportBillData row = iterator.next();
        int index = row.getStartIndex();
        JSONObject data = row.getData();
        // The org entry and its number are present here because cacheOrg already removed rows that
        // lacked them.
        Map<String, Object> orgMap = (Map<String, Object>) data.get("org");
        String orgNum = (String) orgMap.get("number");
        Map<String, DynamicObject> materialDymMap = materialDymOrgMap.get(orgNum);
        RequestContext requestContext = RequestContext.get();
        String currUserId = requestContext.getUserId();
        // The current user always has an entry here, because getHasPermissionOrgs puts one even
        // when the user has no orgs. An empty set makes every row fail the check below.
        Set<String> hasPermissionOrgs = userToPermissOrgs.get(currUserId);
        if (!hasPermissionOrgs.contains(orgNum)) {
            logger.log(index, ResManager.loadKDString("库存组织没有权限或者不是库存组织。", "WarehouseSetupImportOp_2", SCMC_IM_OPPLUGIN, new Object[0])).fail();
            iterator.remove();
            return;
        }

        Map<String, Object> material = (Map<String, Object>) data.get("materialnumber");
        if (material != null) {
            String materialNum = (String) material.get("number");
            DynamicObject materialDym = materialDymMap.get(materialNum);
            if (materialDym == null) {
                logger.log(index, String.format(ResManager.loadKDString("编码为:%s的物料不存在。", "WarehouseSetupImportOp_5", SCMC_IM_OPPLUGIN, new Object[0]), materialNum)).fail();
                iterator.remove();
                return;
            }
            // Stores the resolved primary key in the row's material map, so the saved row carries
            // the id as well as the number.
            material.put("id", materialDym.getPkValue());
        } else {

            // A row without a material falls back to its material group, which must be in the
            // filtered group set. A row with neither goes straight on to the warehouse check.
            Map<String, Object> materialGrp = (Map<String, Object>) data.get("materialgrpnumber");
            if (materialGrp != null) {
                String materialGrpNum = (String) materialGrp.get("number");
                if (!materielGrps.contains(materialGrpNum)) {
                    logger.log(index, String.format(ResManager.loadKDString("编码为:%s的物料分类不存在或已禁用。", "DefaultWarehouseSaveValidator_5", SCMC_IM_OPPLUGIN, new Object[0]), materialGrpNum)).fail();
                    iterator.remove();
                    return;
                }
            }
        }


        Map<String, Object> wareHouse = (Map<String, Object>) data.get("defaultwarehouse");
        if (wareHouse == null) {
            logger.log(index, ResManager.loadKDString("没有填入仓库信息。", "WarehouseSetupImportOp_3", SCMC_IM_OPPLUGIN, new Object[0])).fail();
            iterator.remove();
            return;
        }
        String wareHouseNum = (String) wareHouse.get("number");
        // A number missing from the cache covers three cases: the warehouse does not exist, is
        // disabled, or does not have status "C".
        if (!wareHouses.containsKey(wareHouseNum)) {
            logger.log(index, String.format(ResManager.loadKDString("编码为%s的仓库不存在或已禁用或不是审核状态。", "WarehouseSetupImportOp_4", SCMC_IM_OPPLUGIN, new Object[0]), wareHouseNum)).fail();
            iterator.remove();
            return;
        }
        Set<Object> locationNums = wareHouses.get(wareHouseNum);
        Map<String, Object> location = (Map<String, Object>) data.get("defaultlocation");
        if (location != null) {
            String locationNum = (String) location.get("number");
            // A blank location number is accepted. Only a non-blank number must match one of the
            // warehouse's enabled locations.
            if (StringUtils.isNotBlank(locationNum)) {
                if (!locationNums.contains(locationNum)) {
                    logger.log(index, String.format(ResManager.loadKDString("编码为%s的仓位不存在或已禁用。", "DefaultWarehouseSaveValidator_6", SCMC_IM_OPPLUGIN, new Object[0]), locationNum)).fail();
                    iterator.remove();
                    return;
                }
            }
        }
    }


    /**
     * Loads permissions first, then orgs, which also prunes bad rows and collects material and
     * group numbers. Materials, groups and warehouses follow, each built from what the earlier
     * steps gathered.
     */
    private void cacheBaseData(List<ImportBillData> rowdatas, ImportLogger logger) {
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        RequestContext requestContext = RequestContext.get();
        String currUserId = requestContext.getUserId();
        Set<String> hasPermissionOrgs = userToPermissOrgs.get(currUserId);
        // For example, an empty set left by an earlier batch triggers a fresh load, and the whole
        // map is replaced with the new one.
        if (hasPermissionOrgs == null || hasPermissionOrgs.isEmpty()) {
            userToPermissOrgs = this.getHasPermissionOrgs();
        }
        Map<String, Set<Object>> materialNumsMap = cacheOrg(logger, iterator);
        this.cacheMateriel(materialNumsMap);
        //缓存物料分类
        this.cacheMaterielGrp();
        this.cacheWareHouses();
    }

    /**
     * With no collected numbers, the set stays empty and no query runs. Otherwise it is cut down
     * to enabled groups, so unknown or disabled numbers later fail in handleRowData.
     */
    private void cacheMaterielGrp() {
        if (CollectionUtils.isEmpty(materielGrps)) {
            return;
        }
        QFilter qFilter = new QFilter("enable", QCP.equals, "1");
        qFilter.and("number", QCP.in, materielGrps);
        Map<Object, DynamicObject> grps = BusinessDataServiceHelper.loadFromCache("bd_materialgroup", "number", qFilter.toArray());
        materielGrps.clear();
        materielGrps.addAll(grps.values().stream().map(item -> item.getString("number")).collect(Collectors.toSet()));
    }

    /**
     * Walks all rows. It removes rows whose org is missing or unknown, and resolves each distinct
     * org number once. It returns, per org, the material numbers not yet cached, and adds the
     * group numbers of rows without a material to materielGrps.
     */
    private Map<String, Set<Object>> cacheOrg(ImportLogger logger, Iterator<ImportBillData> iterator) {
        Map<String, Set<Object>> materialNumsMap = new HashMap<>(16);
        while (iterator.hasNext()) {
            ImportBillData rowdata = iterator.next();
            JSONObject data = rowdata.getData();
            int index = rowdata.getStartIndex();
            Map<String, Object> orgMap = (Map<String, Object>) data.get("org");
            if (orgMap == null) {
                logger.log(index, ResManager.loadKDString("库存组织不能为空。", "WarehouseSetupImportOpInvOrgEmpty", SCMC_IM_OPPLUGIN, new Object[0])).fail();
                iterator.remove();
                continue;
            }
            String orgNum = (String) orgMap.get("number");
            if (StringUtils.isBlank(orgNum)) {
                logger.log(index, ResManager.loadKDString("库存组织不能为空。", "WarehouseSetupImportOpInvOrgEmpty", SCMC_IM_OPPLUGIN, new Object[0])).fail();
                iterator.remove();
                continue;
            }
            Map<String, DynamicObject> materialCacheMap = materialDymOrgMap.get(orgNum);
            // Orgs found earlier are not looked up again. An org that is not found is never
            // stored, so each row carrying it queries and fails again.
            if (!orgAndBaseFilter.containsKey(orgNum)) {
                QFilter qFilter = new QFilter("number", QCP.equals, orgNum);
                DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number", qFilter.toArray());
                if (org == null) {
                    logger.log(index, String.format(ResManager.loadKDString("编码为%s的库存组织不存在。", "WarehouseSetupImportOp_1", SCMC_IM_OPPLUGIN, new Object[0]), orgNum)).fail();
                    iterator.remove();
                    continue;
                }
                // This filter limits bd_materialinventoryinfo to the records this org may use.
                // cacheMateriel applies it.
                final QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long) org.getPkValue());
                Map<DynamicObject, QFilter> orgAndFilter = new HashMap<>();
                orgAndFilter.put(org, baseDataFilter);
                orgAndBaseFilter.put(orgNum, orgAndFilter);
            }
            Map<String, Object> material = (Map<String, Object>) data.get("materialnumber");
            if (material == null) {
                Map<String, Object> materielGrp = (Map<String, Object>) data.get("materialgrpnumber");
                if (null != materielGrp) {
                    String materialGrpNum = (String) materielGrp.get("number");
                    materielGrps.add(materialGrpNum);
                }
                continue;
            }
            String materialNum = (String) material.get("number");
            // For example, material "M1" already cached for org "A" is not queried again for a
            // later row of org "A".
            if (materialCacheMap != null && materialCacheMap.containsKey(materialNum)) {
                continue;
            }
            Set<Object> materialNums = materialNumsMap.get(orgNum);
            if (materialNums == null) {
                materialNums = new HashSet<>();
                materialNumsMap.put(orgNum, materialNums);
            }
            materialNums.add(materialNum);
        }
        return materialNumsMap;
    }

    /**
     * Works in two steps for each org. First it finds the bd_material ids for the collected
     * numbers. Then it loads inventory-info rows whose masterid is among those ids, limited by the
     * org's base-data filter and by enabled with status "C".
     */
    private void cacheMateriel(Map<String, Set<Object>> materialNumsMap) {
        final QFilter materialEnableF = new QFilter("enable", QCP.equals, true);
        materialEnableF.and("status", QCP.equals, "C");
        if (materialNumsMap.size() > 0) {
            Iterator<Entry<String, Set<Object>>> mIterator = materialNumsMap.entrySet().iterator();
            while (mIterator.hasNext()) {
                Entry<String, Set<Object>> next = mIterator.next();
                String orgNum = next.getKey();
                Set<Object> materialNums = next.getValue();
                final Map<DynamicObject, QFilter> orgAndFilter = orgAndBaseFilter.get(orgNum);
                // Only orgs that cacheOrg resolved have a filter, and only those orgs get entries
                // in materialNumsMap.
                if (orgAndFilter == null) {
                    continue;
                }
                QFilter materialqF = new QFilter("number", QCP.in, materialNums);
                Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_material", "id", materialqF.toArray());
                QFilter materialInfoF = new QFilter("masterid", QCP.in, materials.keySet());
                // The inner map holds exactly one entry, so its single filter is taken.
                QFilter baseDataFilter = orgAndFilter.values().iterator().next();
                materialInfoF = materialInfoF.and(baseDataFilter).and(materialEnableF);
                Map<Object, DynamicObject> materialDymLoad = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo", materialInfoF.toArray());
                Map<String, DynamicObject> materialDymMap = materialDymOrgMap.get(orgNum);
                if (materialDymMap == null) {
                    materialDymMap = new HashMap<>(16);
                    materialDymOrgMap.put(orgNum, materialDymMap);
                }
                for (DynamicObject materialDym : materialDymLoad.values()) {
                    // Records are keyed by master material number to match the lookup in
                    // handleRowData. A material with no matching inventory info stays absent and
                    // fails as not existing.
                    materialDymMap.put(materialDym.getString("masterid.number"), materialDym);
                }
            }
        }
    }

    /**
     * Loads every warehouse with status "C" that is enabled, whatever the rows contain. For each
     * one it keeps the numbers of enabled locations found in its "entryentity" rows.
     */
    private void cacheWareHouses() {
        QFilter wareHouseFilter = new QFilter("status", QCP.equals, "C");
        wareHouseFilter.and(new QFilter("enable", QCP.equals, "1"));
        Map<Object, DynamicObject> bizWareHouses = BusinessDataServiceHelper.loadFromCache("bd_warehouse", wareHouseFilter.toArray());
        for (DynamicObject bizWareHouse : bizWareHouses.values()) {
            if (bizWareHouse == null) {
                continue;
            }
            DynamicObjectCollection locationRows = bizWareHouse.getDynamicObjectCollection("entryentity");
            Set<Object> locationNums = new HashSet<>(locationRows.size());
            for (DynamicObject locationRow : locationRows) {
                DynamicObject location = locationRow.getDynamicObject("location");
                if (location != null && location.getBoolean("enable")) {
                    locationNums.add(location.getString("number"));
                }
            }
            String wareHouseNum = bizWareHouse.getString("number");
            // A warehouse with no enabled location maps to an empty set, so any non-blank location
            // given for it fails.
            wareHouses.put(wareHouseNum, locationNums);
        }
    }


    /**
     * Builds a new map whose only key is the current user, mapped to the org numbers
     * NewInvOrgHelper returns for "im_materdefaultwh". The caller replaces the field with this
     * map.
     */
    protected Map<String, Set<String>> getHasPermissionOrgs() {
        RequestContext requestContext = RequestContext.get();
        String currUserId = requestContext.getUserId();
        //获取有默认仓库管理权限的所有库存组织
        Map<String, Set<String>> userToPermissOrgs = new HashMap<>(16);
        List<Map<String, String>> hasPermissionOrgs = NewInvOrgHelper.getPermissionOrgs("im_materdefaultwh");
        if (hasPermissionOrgs == null || hasPermissionOrgs.isEmpty()) {
            //该用户没有权限，放入空集合后直接返回。
            userToPermissOrgs.put(currUserId, new HashSet<>(16));
            return userToPermissOrgs;
        }
        for (Map<String, String> orgData : hasPermissionOrgs) {
            // The set is created on the first org, so a non-empty result always leaves one entry
            // for the user.
            if (!userToPermissOrgs.containsKey(currUserId)) {
                userToPermissOrgs.put(currUserId, new HashSet<>(16));
            }
            userToPermissOrgs.get(currUserId).add(orgData.get("number"));
        }
        return userToPermissOrgs;
    }
}
