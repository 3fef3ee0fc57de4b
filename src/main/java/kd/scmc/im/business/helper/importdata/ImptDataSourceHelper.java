/*
 * Loads the reference data that import validation checks bill values against. This covers usable
 * materials, partners, operator groups, departments, warehouses, business types, inventory
 * schemes, organisation relations, auxiliary properties, unit conversions and several cached
 * lists. Most methods take a set of ids and return maps keyed by organisation or material id, so a
 * whole import batch is looked up at once. Shared private helpers build the enabled-and-status
 * filter, read organisation relations of a given type, list departments by purpose flag and pull
 * id values from records.
 */
package kd.scmc.im.business.helper.importdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.enums.EnableStatusEnum;

/**
 * 引入校验的数据查询
 */
public class ImptDataSourceHelper {

    /** 组织关系类型：库存组织-委托采购组织 */
    private static final String REL_INV_PUR = "inv_pur";

    /** 组织关系类型：采购组织-需求组织 */
    private static final String REL_PUR_REQ = "pur_req";

    /** 组织关系类型：库存组织-可作货主的核算组织 */
    private static final String REL_INV_ACC = "inv_acc";

    /** 物料类型：实物 */
    private static final String MATERIAL_TYPE_PHYSICAL = "1";

    /** 单位换算类型：固定换算 */
    private static final String CONVERT_TYPE_FIXED = "1";

    /**
     * 库存组织下可用的实物物料：组织可见、可用、已审核的实物物料主档
     */
    public static Map<Long, Set<Long>> getOrgToMasterData(Map<Long, Set<Long>> orgToMaterialMasterIds) {
        Map<Long, Set<Long>> orgToMaterials = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> orgMaterials : orgToMaterialMasterIds.entrySet()) {
            // One query runs per organisation because visibility depends on the organisation
            // passed to queryBaseData; an organisation with no matching material still gets an
            // empty set.
            QFilter filter = usableFilter(new QFilter("id", "in", orgMaterials.getValue()));
            filter.and("materialtype", "=", MATERIAL_TYPE_PHYSICAL);
            orgToMaterials.put(orgMaterials.getKey(), new HashSet<>(ids(BaseDataServiceHelper.queryBaseData("bd_material", orgMaterials.getKey(), filter, "id"))));
        }
        return orgToMaterials;
    }

    /**
     * 默认货主（组织）；货主id为空时为 null
     */
    public static DynamicObject getDefaultOwner(Object ownerId) {
        if (ownerId == null) {
            return null;
        }
        // Only id, number and enable are loaded.
        return BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,enable", new QFilter("id", "=", ownerId).toArray());
    }

    /**
     * 组织可用的某类型业务组及其成员：业务组id - 未失效成员（分录）id
     */
    public static Map<Long, Set<Long>> getOrgToOperatorGroup(Long orgId, String operatorGrpType) {
        QFilter filter = new QFilter("operatorgrouptype", "=", operatorGrpType);
        filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        // The filter from BaseDataServiceHelper limits groups to those visible to orgId; both
        // filters go in the same array.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
        Map<Long, Set<Long>> groupToOperators = new HashMap<>(16);
        for (DynamicObject group : BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
                "id,entryentity.id,entryentity.invalid", new QFilter[] {filter, orgFilter}).values()) {
            Set<Long> operatorIds = new HashSet<>(16);
            for (DynamicObject operator : group.getDynamicObjectCollection("entryentity")) {
                // Members flagged invalid are left out, but the group stays in the map even with
                // an empty member set.
                if (!operator.getBoolean("invalid")) {
                    // The stored id is the member row id, not the operator it refers to.
                    operatorIds.add(operator.getLong("id"));
                }
            }
            groupToOperators.put(group.getLong("id"), operatorIds);
        }
        return groupToOperators;
    }

    /**
     * 组织可用（可用、已审核）的供应商
     */
    public static Map<Object, DynamicObject> getOrgToSupplier(Long orgId, Object supplierId) {
        // The id condition fixes the record, so the map is empty when the supplier is not usable
        // in the organisation; otherwise it holds the record under its primary key.
        return queryUsable("bd_supplier", orgId, supplierId);
    }

    /**
     * 组织可用（可用、已审核）的客户
     */
    public static Map<Object, DynamicObject> getOrgToCustomer(Long orgId, Object customerId) {
        // Same as the supplier lookup, against bd_customer.
        return queryUsable("bd_customer", orgId, customerId);
    }

    /**
     * 库存组织 - 委托其采购的采购组织
     */
    public static Map<Long, List<Long>> getInvToPurOrgs(Set<Long> invOrgIds) {
        // Inventory organisations without such a relation are absent from the map.
        return getRelOrgs(invOrgIds, REL_INV_PUR);
    }

    /**
     * 单据可用的业务类型
     */
    public static Set<Long> getBizTypes(String billKey) {
        // Only the enable condition applies here; no status check is made.
        QFilter filter = new QFilter("billform", "=", billKey).and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        return new HashSet<>(ids(BusinessDataServiceHelper.loadFromCache("bd_biztype", "id", filter.toArray()).values()));
    }

    /**
     * 单据.业务类型 - 可用的库存事务；键如 im_purinbill.5
     */
    public static Map<String, List<Long>> getBillBizTypeToInvSchemes(Set<String> billBizTypeKeys) {
        Map<String, List<Long>> billBizTypeToInvSchemes = new HashMap<>(16);
        QFilter filter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        // Every enabled scheme is loaded and its bizbillentry rows are scanned in memory, so a
        // scheme listed for several requested keys appears under each of them.
        for (DynamicObject invScheme : BusinessDataServiceHelper.loadFromCache("im_invscheme", filter.toArray()).values()) {
            for (DynamicObject bizBill : invScheme.getDynamicObjectCollection("bizbillentry")) {
                // E.g. billform im_purinbill with business type 5 gives im_purinbill.5. Keys not
                // requested are ignored, and requested keys with no scheme are absent from the
                // result.
                String key = bizBill.getString("billform") + "." + bizBill.getLong("biztype_id");
                if (billBizTypeKeys.contains(key)) {
                    billBizTypeToInvSchemes.computeIfAbsent(key, k -> new ArrayList<>()).add(invScheme.getLong("id"));
                }
            }
        }
        return billBizTypeToInvSchemes;
    }

    /**
     * 组织 - 可用的库存部门
     */
    public static Map<Long, List<Long>> getOrgToDepts(Set<Long> orgIds) {
        // Delegates with the isinvdept flag, while getOrgToBizDepts uses isbizdept.
        return getOrgDepts(orgIds, "isinvdept");
    }

    /**
     * 组织 - 可用的业务部门
     */
    public static Map<Long, List<Long>> getOrgToBizDepts(Set<Long> orgIds) {
        return getOrgDepts(orgIds, "isbizdept");
    }

    /**
     * 启用辅助属性物料的辅助属性设置：materialToAuxptySize 物料 - 辅助属性个数，
     * materialToAuxSetup 物料 - 各辅助属性（flexfield 值键、number 编码）
     */
    public static Map<String, Object> getMaterialToAuxptys(Set<Long> materialMasterIds) {
        Map<Long, Integer> materialToAuxptySize = new HashMap<>(16);
        Map<Long, List<Map<String, Object>>> materialToAuxSetup = new HashMap<>(16);
        // Materials are loaded by master id.
        for (DynamicObject material : BusinessDataServiceHelper.loadFromCache(materialMasterIds.toArray(), "bd_material").values()) {
            List<Map<String, Object>> setup = new ArrayList<>();
            for (DynamicObject auxptyRow : material.getDynamicObjectCollection("auxptyentry")) {
                DynamicObject auxpty = auxptyRow.getDynamicObject("auxpty");
                Map<String, Object> property = new HashMap<>(4);
                // Each auxiliary property row yields its flexfield key and number, in row order.
                property.put("flexfield", auxpty.getString("flexfield"));
                property.put("number", auxpty.getString("number"));
                setup.add(property);
            }
            // A material without aux rows gets size 0 and an empty list, so both maps hold every
            // loaded material.
            materialToAuxptySize.put(material.getLong("id"), setup.size());
            materialToAuxSetup.put(material.getLong("id"), setup);
        }
        Map<String, Object> auxptyData = new HashMap<>(4);
        // Callers read the two maps by these exact keys.
        auxptyData.put("materialToAuxptySize", materialToAuxptySize);
        auxptyData.put("materialToAuxSetup", materialToAuxSetup);
        return auxptyData;
    }

    /**
     * 组织 - 已做仓库设置（已初始化）的仓库
     */
    public static Map<Long, Set<Long>> getOrgToWarehouses(Set<Long> orgIds) {
        Map<Long, Set<Long>> orgToWarehouses = new HashMap<>(16);
        QFilter filter = new QFilter("org", "in", orgIds);
        // Every setup record of an organisation counts, whatever its isfinishinit value;
        // organisations with no setup are absent from the map.
        for (DynamicObject setup : BusinessDataServiceHelper.loadFromCache("im_warehousesetup", filter.toArray()).values()) {
            orgToWarehouses.computeIfAbsent(setup.getLong("org_id"), k -> new HashSet<>()).add(setup.getLong("warehouse_id"));
        }
        return orgToWarehouses;
    }

    /**
     * 库存组织 - 可作货主的核算组织：组织所属公司及关联的核算组织
     */
    public static Map<Long, List<Object>> getOrgToAccountOwners(Set<Long> orgIds) {
        Map<Long, List<Long>> orgToAccOrgs = getRelOrgs(orgIds, REL_INV_ACC);
        Map<Long, List<Object>> orgToAccountOwners = new HashMap<>(16);
        for (Long orgId : orgIds) {
            // Starts from a copy of the related accounting organisations, so the relation map is
            // not changed; the company is appended last and is not checked against the related
            // list.
            List<Object> owners = new ArrayList<>(orgToAccOrgs.getOrDefault(orgId, new ArrayList<>()));
            // One company lookup is made per organisation; e.g. organisation 1 related to 5 and
            // belonging to company 7 gives [5, 7].
            Long companyId = getCompanyByOrg(orgId);
            if (companyId != null) {
                owners.add(companyId);
            }
            orgToAccountOwners.put(orgId, owners);
        }
        return orgToAccountOwners;
    }

    /**
     * 物料 - 与基本单位固定换算的单位（含基本单位）
     */
    public static Map<Long, Set<Long>> getFixedConvertTypeUnits(Map<Long, Long> materialIdToBaseUnitId) {
        Map<Long, Set<Long>> materialToUnits = new HashMap<>(16);
        // Each material's set is seeded with its base unit, so a material with no conversion still
        // returns it.
        materialIdToBaseUnitId.forEach((materialId, baseUnitId) -> materialToUnits.computeIfAbsent(materialId, k -> new HashSet<>()).add(baseUnitId));
        QFilter filter = new QFilter("material", "in", materialIdToBaseUnitId.keySet()).and("converttype", "=", CONVERT_TYPE_FIXED);
        for (DynamicObject conv : BusinessDataServiceHelper.loadFromCache("bd_measureunitconv", filter.toArray()).values()) {
            Long materialId = conv.getLong("material_id");
            Long baseUnitId = materialIdToBaseUnitId.get(materialId);
            // Only conversions that touch the base unit count: with base kg, box-to-kg adds box,
            // kg-to-g adds g, and box-to-carton adds nothing.
            if (baseUnitId.equals(conv.getLong("desunit_id"))) {
                materialToUnits.get(materialId).add(conv.getLong("srcunit_id"));
            } else if (baseUnitId.equals(conv.getLong("srcunit_id"))) {
                materialToUnits.get(materialId).add(conv.getLong("desunit_id"));
            }
        }
        return materialToUnits;
    }

    /**
     * 可用、已审核的税率
     */
    public static Map<Object, DynamicObject> cacheTaxRateId() {
        // usableFilter(null) gives just the enable and status conditions, so all usable tax rates
        // are returned.
        return BusinessDataServiceHelper.loadFromCache("bd_taxrate", usableFilter(null).toArray());
    }

    /**
     * 库存事务完整数据
     */
    public static DynamicObject cacheInvScheme(Object invSchemePk) {
        // Unlike the other lookups, this reads the full scheme with loadSingle instead of the
        // cache.
        return BusinessDataServiceHelper.loadSingle(invSchemePk, "im_invscheme");
    }

    /**
     * 可用、已审核的结算方式
     */
    public static Map<Object, DynamicObject> cacheSettleType() {
        return BusinessDataServiceHelper.loadFromCache("bd_settlementtype", usableFilter(null).toArray());
    }

    /**
     * 可用、已审核的付款条件
     */
    public static Map<Object, DynamicObject> cachePayCondition() {
        return BusinessDataServiceHelper.loadFromCache("bd_paycondition", usableFilter(null).toArray());
    }

    /**
     * 库存组织 - 其下其他核算组织；每个所查组织都有一项，没有时为空集
     */
    public static Map<Object, Set<Long>> getOrgToSettleOrgs(Set<Long> invOrgIds) {
        Map<Long, List<Long>> orgToAccOrgs = getRelOrgs(invOrgIds, REL_INV_ACC);
        Map<Object, Set<Long>> orgToSettleOrgs = new HashMap<>(16);
        for (Long orgId : invOrgIds) {
            // Every requested organisation gets a set, empty when it has no inv_acc relation;
            // unlike getOrgToAccountOwners, the company is not added.
            orgToSettleOrgs.put(orgId, new HashSet<>(orgToAccOrgs.getOrDefault(orgId, new ArrayList<>())));
        }
        return orgToSettleOrgs;
    }

    /**
     * 按id取组织
     */
    public static DynamicObject getBosOrgs(Long orgId) {
        // Same fields as getDefaultOwner, but without the null check on the id.
        return BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,enable", new QFilter("id", "=", orgId).toArray());
    }

    /**
     * 采购组织 - 需求组织列表；另有键“采购组织id_tag”表示是否有需求组织
     */
    public static Map<Object, Object> getPurToReqOrgs(Set<Long> purOrgIds) {
        Map<Long, List<Long>> purToReqOrgs = getRelOrgs(purOrgIds, REL_PUR_REQ);
        Map<Object, Object> result = new HashMap<>(16);
        for (Long purOrgId : purOrgIds) {
            List<Long> reqOrgIds = purToReqOrgs.getOrDefault(purOrgId, new ArrayList<>());
            result.put(purOrgId, reqOrgIds);
            // Two entries per organisation with different key types: the Long id maps to the list,
            // and the id string plus _tag maps to a Boolean. E.g. organisation 100 with no
            // relation gives 100 → [] and "100_tag" → false.
            result.put(purOrgId + "_tag", !reqOrgIds.isEmpty());
        }
        return result;
    }

    /**
     * 组织的核算主体（公司）；未知组织为 null
     */
    public static Long getCompanyByOrg(Long orgId) {
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
        // The company id is read from the returned map and cast to Long.
        return company == null ? null : (Long) company.get("id");
    }

    /**
     * 供货供应商的可用联系人，按联系人主键；supplierid 为供应商主键
     */
    public static Map<Object, DynamicObject> cacheProviderLinkMan(Set<Long> providerSupplierIds) {
        // Only the enable condition applies, and results are keyed by contact primary key.
        QFilter filter = new QFilter("supplierid", "in", providerSupplierIds).and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        return BusinessDataServiceHelper.loadFromCache("bd_supplierlinkman", filter.toArray());
    }

    /**
     * 组织可用的基础资料：组织可见、可用、已审核
     */
    private static Map<Object, DynamicObject> queryUsable(String entityName, Long orgId, Object id) {
        Map<Object, DynamicObject> usable = new HashMap<>(4);
        // Only id is selected, so the returned records carry just their key.
        for (DynamicObject obj : BaseDataServiceHelper.queryBaseData(entityName, orgId, usableFilter(new QFilter("id", "=", id)), "id")) {
            usable.put(obj.getPkValue(), obj);
        }
        return usable;
    }

    /**
     * 可用、已审核；filter 为空时只有这两个条件
     */
    private static QFilter usableFilter(QFilter filter) {
        QFilter usable = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()).and("status", "=", "C");
        // With a filter given, the usable conditions are and-ed onto it; with none, the two
        // conditions stand alone.
        return filter == null ? usable : filter.and(usable);
    }

    /**
     * 组织关系（bos_orgrelation：fromorg、toorg、relationtype）：源组织 - 目标组织
     */
    private static Map<Long, List<Long>> getRelOrgs(Set<Long> fromOrgIds, String relationType) {
        Map<Long, List<Long>> fromToOrgs = new HashMap<>(16);
        QFilter filter = new QFilter("fromorg", "in", fromOrgIds).and("relationtype", "=", relationType);
        for (DynamicObject relation : BusinessDataServiceHelper.loadFromCache("bos_orgrelation", filter.toArray()).values()) {
            // Organisations without a relation of this type are absent, so callers use
            // getOrDefault; targets keep load order and are not de-duplicated.
            fromToOrgs.computeIfAbsent(relation.getLong("fromorg_id"), k -> new ArrayList<>()).add(relation.getLong("toorg_id"));
        }
        return fromToOrgs;
    }

    /**
     * 组织 - 可用部门（bos_adminorg：org、enable、部门用途标记）；每个所查组织都有一项
     */
    private static Map<Long, List<Long>> getOrgDepts(Set<Long> orgIds, String deptFlag) {
        Map<Long, List<Long>> orgToDepts = new HashMap<>(16);
        // Seeding every organisation first means the get below finds a list for each department,
        // since the query only returns departments of these organisations.
        orgIds.forEach(orgId -> orgToDepts.put(orgId, new ArrayList<>()));
        QFilter filter = new QFilter("org", "in", orgIds).and("enable", "=", EnableStatusEnum.ENABLE.getValue()).and(deptFlag, "=", true);
        for (DynamicObject dept : BusinessDataServiceHelper.loadFromCache("bos_adminorg", filter.toArray()).values()) {
            orgToDepts.get(dept.getLong("org_id")).add(dept.getLong("id"));
        }
        return orgToDepts;
    }

    /**
     * Collects the id field of each record in iteration order.
     */
    private static List<Long> ids(Iterable<DynamicObject> objs) {
        List<Long> ids = new ArrayList<>();
        objs.forEach(obj -> ids.add(obj.getLong("id")));
        return ids;
    }
}
