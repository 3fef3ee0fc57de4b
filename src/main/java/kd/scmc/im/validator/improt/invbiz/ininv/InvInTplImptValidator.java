/*
 * Checks imported inventory in/out bills and their rows before they are saved, and fills some row
 * defaults from the bill's inventory scheme. The cache* methods collect ids from bills and rows
 * into sets. The lazy getters then load lookup maps from ImptDataSourceHelper once, scoped to
 * whatever those sets hold at the first call, so collection has to happen before the matching
 * check runs. Each check* method reads bill or row fields, passes them with a cached map to
 * ImptValidateHelper, and adds the returned ValidateResult to the shared ValidateResultCollection
 * under the bill id. Owner, operator-group, supplier, customer and bos_org lookups are instead
 * cached one key at a time as they are asked for.
 */
package kd.scmc.im.validator.improt.invbiz.ininv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.importdata.ImptDataSourceHelper;
import kd.scmc.im.business.helper.importdata.ImptValidateHelper;
import kd.scmc.im.business.pojo.ValidateResult;
import kd.scmc.im.business.pojo.ValidateResultCollection;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.consts.BizTypeConsts;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.scmc.im.enums.EnableStatusEnum;
import kd.scmc.im.validator.improt.invbiz.InvBillTplImptValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 出入库业务单单据模板导入校验
 */
public class InvInTplImptValidator extends InvBillTplImptValidator {

    /**
     * Key for getBizTypeList that selects the VMI business types, used by
     * checkMaterialBusinessControl.
     */
    private static final String VMI_KEY = "vmi";
    
    /**
     * Key for getBizTypeList that selects the asset business types.
     */
    private static final String ASSET_KEY = "asset";
    
    /**
     * Entity name used to load organisation records in getBosOrgUsedMap. It is also the owner-type
     * and keeper-type value meaning "an organisation", which decides defaulting and the
     * accounting-owner check.
     */
    private static final String BOS_ORG = "bos_org";
    
    /**
     * Inventory organisation ids added by cacheOrgIds. They scope the first load of the
     * purchase-org, department, business-department, warehouse and accounting-owner maps.
     */
    private Set<Long> orgIds = new HashSet<>(16);
    
    /**
     * Purchase or business organisation ids added by cachePurOrgIds. They scope
     * purOrgBizDeptMapping, which both checkPurDept and checkBizDept read.
     */
    private Set<Long> purOrgIds = new HashSet<>(16);
    
    /**
     * Keys of the form getBillKey() + "." + business type id, added by cacheBillBizTypeKeys. They
     * scope the first load of billBizTypeToInvSchemes.
     */
    private Set<String> billBizTypeKeys = new HashSet<>(16);

    /**
     * Inventory scheme primary key mapped to the fully loaded scheme, so bills that share a scheme
     * load it once.
     */
    private Map<Object, DynamicObject> invSchemeMapping = new HashMap<>(16);
    
    /**
     * Master material ids whose stock info has auxiliary properties enabled. They scope the
     * auxiliary property data loaded by getMaterialToAuxptys.
     */
    private Set<Long> useAuxptyMaterials = new HashSet<>(16);

    /**
     * Master material id mapped to its base unit id. A later row with the same material overwrites
     * the earlier entry, and the map is the input to getFixedConvertTypeUnits.
     */
    private Map<Long,Long> materialToBaseUnit = new HashMap<>(16);

    /**
     * Default owner records keyed by owner id, filled one id at a time by getOwnerMapping.
     */
    private Map<Object, DynamicObject> ownerMapping = new HashMap<>(16);

    /**
     * Operator-group lookups keyed by org id, "_" and group type, for example "100_KCZ". The value
     * is whatever ImptDataSourceHelper returns for that pair.
     */
    private Map<String,Map<Long,Set<Long>>> orgOperatorGroupMapping = new HashMap<>(16);

    /**
     * Settlement types loaded in one call once the map is empty. An empty result leaves it empty,
     * so the next call queries again.
     */
    private Map<Object, DynamicObject> settleTypeMapping = new HashMap<>(16);

    /**
     * Payment conditions, loaded the same way as settlementTypeMapping.
     */
    private Map<Object, DynamicObject> payConditionMapping = new HashMap<>(16);

    /**
     * Tax rates, loaded the same way as settlementTypeMapping and handed whole to
     * ImptValidateHelper.checkTaxRateId.
     */
    private Map<Object, DynamicObject> cacheTaxRateIdMapping = new HashMap<>(16);

    /**
     * Org id mapped to the supplier ids already confirmed valid for that org. Ids that failed
     * confirmation are not stored, so they are queried again each time.
     */
    private Map<Long,List<Object>> supplierMaps = new HashMap<>(16);

    /**
     * Org id mapped to confirmed customer ids, with the same rules as supplierMaps.
     */
    private Map<Long,List<Object>> customerMaps = new HashMap<>(16);

    //==========以下字段用于保存缓存的数据库数据==========

    private Set<Long> bizTypeIds;
    
    /**
     * The fields below stay null until their getter first runs. After that they are never
     * reloaded, even if the id sets grow.
     */
    private Map<Long, List<Long>> invToPurOrgs;
    
    private Map<String, List<Long>> billBizTypeToInvSchemes;
    
    private Map<Long, List<Long>> orgDeptMapping;
    
    private Map<Long, List<Long>> orgBizDeptMapping;

    private Map<Long, List<Long>> purOrgBizDeptMapping;

    private Map<String, Object> auxptyData;
    
    private Map<Long, Set<Long>> orgWarehouseMapping;
    
    private Map<Long, List<Object>> orgToAccOwners;
    
    private Map<Long, Set<Long>> materialToUnits;
    
    /**
     * bos_org records holding only id and enable, keyed by org id. A null load result is stored as
     * well, so a missing id is looked up once.
     */
    private Map<Long, DynamicObject> bosOrgUsedMap = new HashMap<>(16);

    /**
     * Org id mapped to the enabled, audited supplier ids usable by that org. It is filled by
     * cacheOrgAndSupIds and read by checkSupplier, so the cache call must come first.
     */
    private Map<Long, Set<Long>> orgAndSupIds = new HashMap<>(16);

    /**
     * Returns the cached bos_org record when the id is already a key, even when the stored value
     * is null. Otherwise it loads the record through the platform's cached single load and
     * remembers the result.
     */
    public DynamicObject getBosOrgUsedMap(Long id){
        DynamicObject bosOrg;
        if (bosOrgUsedMap.containsKey(id)) {
            bosOrg = bosOrgUsedMap.get(id);
        } else {
            QFilter filter = new QFilter("id", "=", id);
            bosOrg = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG, "id,enable", filter.toArray());
            bosOrgUsedMap.put(id, bosOrg);
        }
        return bosOrg;
    }

    /**
     * Returns the live set rather than a copy, so changes made by a caller affect the scope of
     * later lazy loads.
     */
    protected Set<Long> getOrgIds() {
        return this.orgIds;
    }
    
    protected Set<Long> getPurOrgIds() {
        return this.purOrgIds;
    }

    /**
     * Loads the default owner for the id on first request and returns the whole map; the caller
     * reads the record with the same id, as setDefaultOwner does.
     */
    public Map<Object, DynamicObject> getOwnerMapping(Object ownerId) {
        if (!this.ownerMapping.containsKey(ownerId)) {
            DynamicObject ownerObj = ImptDataSourceHelper.getDefaultOwner(ownerId);
            this.ownerMapping.putIfAbsent(ownerId, ownerObj);
        }
        return ownerMapping;
    }

    /**
     * A null entry counts as not cached, so a pair whose lookup returns null is queried again on
     * every call.
     */
    public Map<Long, Set<Long>> getOrgOperatorGroupMapping(Long orgId, String operatorGrpType) {
        String key = orgId + "_" + operatorGrpType;
        if (this.orgOperatorGroupMapping.get(key) == null) {
            Map<Long, Set<Long>> orgToOperatorGroup = ImptDataSourceHelper.getOrgToOperatorGroup(orgId,
                operatorGrpType);
            this.orgOperatorGroupMapping.put(key, orgToOperatorGroup);
        }
        return this.orgOperatorGroupMapping.get(key);
    }

    /**
     * Queries only when this supplier is not yet confirmed for the org. For example, org 100 with
     * supplier 5 found gives [5]; then supplier 7 not found leaves [5] and is queried again next
     * time. The result can be null when no supplier was ever found for the org.
     */
    public List<Object> getSupplierMaps(Long orgId, Object supplierId){
        List<Object> supplierIds = this.supplierMaps.get(orgId);
        if (supplierIds == null || !supplierIds.contains(supplierId)) {
            Map<Object, DynamicObject> supplierMap = ImptDataSourceHelper.getOrgToSupplier(orgId, supplierId);
            if (supplierMap.containsKey(supplierId)) {
                if (supplierIds == null) {
                    supplierIds = new ArrayList<>(16);
                    supplierIds.add(supplierId);
                } else {
                    supplierIds.add(supplierId);
                }
            }
            this.supplierMaps.put(orgId, supplierIds);
        }

        return supplierIds;
    }

    /**
     * Same confirmation logic as getSupplierMaps, applied to customers. It can return null or a
     * list without customerId, and ImptValidateHelper interprets either.
     */
    public List<Object> getCustomerMaps(Long orgId, Object customerId) {
        List<Object> customerIds = this.customerMaps.get(orgId);
        if (customerIds == null || !customerIds.contains(customerId)) {
            Map<Object, DynamicObject> customerMap = ImptDataSourceHelper.getOrgToCustomer(orgId, customerId);
            if (customerMap.containsKey(customerId)) {
                if (customerIds == null) {
                    customerIds = new ArrayList<>(16);
                    customerIds.add(customerId);
                } else {
                    customerIds.add(customerId);
                }
            }
            this.customerMaps.put(orgId, customerIds);
        }
        return customerIds;
    }

    /**
     * Maps each inventory org in orgIds to its purchase orgs. Orgs collected after the first call
     * are absent from the map.
     */
    public Map<Long, List<Long>> getInvToPurOrgs() {
        if (this.invToPurOrgs == null) {
            this.invToPurOrgs = ImptDataSourceHelper.getInvToPurOrgs(this.orgIds);
        }
        return this.invToPurOrgs;
    }
    
    /**
     * Business type ids allowed for the bill entity named by getBillKey(), loaded once per
     * validator instance.
     */
    public Set<Long> getBizTypeIds() {
        if (this.bizTypeIds == null) {
            this.bizTypeIds = ImptDataSourceHelper.getBizTypes(this.getBillKey());
        }
        return this.bizTypeIds;
    }
    
    /**
     * Maps each bill-plus-business-type key from billBizTypeKeys to scheme ids, scoped by the keys
     * present at first call.
     */
    public Map<String, List<Long>> getBillBizTypeToInvSchemes() {
        if (this.billBizTypeToInvSchemes == null) {
            this.billBizTypeToInvSchemes = ImptDataSourceHelper.getBillBizTypeToInvSchemes(this.billBizTypeKeys);
        }
        return this.billBizTypeToInvSchemes;
    }
    
    /**
     * Departments per inventory org, scoped to orgIds at the first call. checkDept gets null for
     * an org missing from it.
     */
    public Map<Long, List<Long>> getOrgDeptMapping() {
        if (this.orgDeptMapping == null) {
            this.orgDeptMapping = ImptDataSourceHelper.getOrgToDepts(this.orgIds);
        }
        return this.orgDeptMapping;
    }
    
    /**
     * Business departments per inventory org. This uses the same helper as the purchase-side map
     * but is scoped to orgIds.
     */
    public Map<Long, List<Long>> getOrgBizDeptMapping() {
        if (this.orgBizDeptMapping == null) {
            this.orgBizDeptMapping = ImptDataSourceHelper.getOrgToBizDepts(this.orgIds);
        }
        return this.orgBizDeptMapping;
    }

    /**
     * Business departments per org, scoped to purOrgIds. It serves both checkPurDept and
     * checkBizDept.
     */
    public Map<Long, List<Long>> getPurOrgBizDeptMapping() {
        if (this.purOrgBizDeptMapping == null) {
            this.purOrgBizDeptMapping = ImptDataSourceHelper.getOrgToBizDepts(this.purOrgIds);
        }
        return this.purOrgBizDeptMapping;
    }
    
    public Map<String, Object> getMaterialToAuxptys() {
        if (this.auxptyData == null) {
            // This covers only the materials gathered by cacheAuxptyMaterials before the first
            // call.
            this.auxptyData = ImptDataSourceHelper.getMaterialToAuxptys(this.useAuxptyMaterials);
        }
        return this.auxptyData;
    }
    
    /**
     * Warehouse ids per inventory org, read by checkWarehouse.
     */
    public Map<Long, Set<Long>> getOrgWarehouseMapping() {
        if (this.orgWarehouseMapping == null) {
            this.orgWarehouseMapping = ImptDataSourceHelper.getOrgToWarehouses(this.orgIds);
        }
        return this.orgWarehouseMapping;
    }
    
    /**
     * Accounting owner ids per inventory org, read by checkAccOwner.
     */
    public Map<Long, List<Object>> getOrgToAccOwners() {
        if (this.orgToAccOwners == null) {
            this.orgToAccOwners = ImptDataSourceHelper.getOrgToAccountOwners(this.orgIds);
        }
        return this.orgToAccOwners;
    }
    
    /**
     * Material id mapped to its fixed-conversion unit ids, derived from materialToBaseUnit as it
     * stands at the first call. Materials cached later get no entry, and checkUnit then receives
     * null.
     */
    public Map<Long, Set<Long>> getFixedConvertTypeUnits() {
        if (this.materialToUnits == null) {
            this.materialToUnits = ImptDataSourceHelper.getFixedConvertTypeUnits(this.materialToBaseUnit);
        }
        return this.materialToUnits;
    }

    /**
     * Bills without an inventory org add nothing. The primary key is cast to Long, so it must be a
     * Long value.
     */
    protected void cacheOrgIds(DynamicObject billObj) {
        DynamicObject org = billObj.getDynamicObject("org");
        if (org != null) {
            this.orgIds.add((Long) org.getPkValue());
        }
    }

    /**
     * key names the org field on the bill, so one method serves both purchase-org and business-org
     * fields.
     */
    protected void cachePurOrgIds(DynamicObject billObj, String key) {
        DynamicObject org = billObj.getDynamicObject(key);
        if (org != null) {
            this.purOrgIds.add((Long) org.getPkValue());
        }
    }

    /**
     * Loads all tax rates in one call, not only those used by the imported rows.
     */
    public Map<Object, DynamicObject> getCacheTaxRateIdMapping(){
        if(this.cacheTaxRateIdMapping.isEmpty()){
            this.cacheTaxRateIdMapping = ImptDataSourceHelper.cacheTaxRateId();
        }
        return this.cacheTaxRateIdMapping;
    }
    
    /**
     * For example, billKey "x" with business type id 42 yields "x.42", matching the key form
     * expected by getBillBizTypeToInvSchemes.
     */
    protected void cacheBillBizTypeKeys(DynamicObject billObj) {
        DynamicObject bizType = billObj.getDynamicObject("biztype");
        if (bizType != null) {
            Object bizTypeId = bizType.getPkValue();
            String billBizTypeKey = this.getBillKey() + "." + bizTypeId ;
            this.billBizTypeKeys.add(billBizTypeKey);
        }
    }
    
    /**
     * Replaces the bill's scheme reference with the loaded scheme, so later checks that read its
     * entry collections and update flags see the full record. A scheme already in the map is
     * reused instead of reloaded.
     */
    protected void cacheInvSchemeMapping(DynamicObject billObj) {
        DynamicObject invScheme = billObj.getDynamicObject("invscheme");
        if (invScheme != null) {        
            Object pkValue = invScheme.getPkValue(); 
            if(invSchemeMapping.get(pkValue) == null) {
                invScheme = ImptDataSourceHelper.cacheInvScheme(pkValue);
                invSchemeMapping.put(pkValue, invScheme);
                billObj.set("invscheme", invScheme);
            }else {
                billObj.set("invscheme", invSchemeMapping.get(pkValue));
            }
        }
    }

    /**
     * Settlement types used by checkSettleType, loaded once the map is non-empty.
     */
    public Map<Object, DynamicObject> getSettleTypeMapping(){
        if (this.settleTypeMapping.isEmpty()) {
            this.settleTypeMapping = ImptDataSourceHelper.cacheSettleType();
        }
        return this.settleTypeMapping;
    }

    /**
     * Payment conditions used by checkPayCondition.
     */
    public Map<Object, DynamicObject> getPayConditionMapping(){
        if (this.payConditionMapping.isEmpty()) {
            this.payConditionMapping = ImptDataSourceHelper.cachePayCondition();
        }
        return this.payConditionMapping;
    }
    
    /**
     * Runs ImptValidateHelper.isEnableAuxpty before any null check, then records the master
     * material id, for example id 9 when its stock info enables auxiliary properties.
     */
    protected void cacheAuxptyMaterials(DynamicObject entryObj) {
        DynamicObject materialInfo = entryObj.getDynamicObject("material");
        if(!ImptValidateHelper.isEnableAuxpty(materialInfo)) {
            return;
        }
        DynamicObject materialObj = materialInfo.getDynamicObject("masterid");
        Long materialId = materialObj.getLong("id");
        this.useAuxptyMaterials.add(materialId);
    }

    /**
     * Rows without material stock info are skipped. For the rest, the master material's base unit
     * is stored for the fixed-conversion lookup.
     */
    protected void cacheMlToBaseUnit(DynamicObject entryObj) {
        DynamicObject materialInvInfo = entryObj.getDynamicObject("material");
        if (materialInvInfo == null) {
            return;
        }

        DynamicObject materialObj = materialInvInfo.getDynamicObject("masterid");
        Long baseUnitId = materialObj.getLong("baseunit.id");
        Long materialId = materialObj.getLong("id");
        this.materialToBaseUnit.put(materialId,baseUnitId);
    }
    
    /**
     * 校验单据类型\业务类型
     * @param billObj
     * @param validateResults
     */
    protected void checkBizType(DynamicObject billObj, ValidateResultCollection validateResults) {
        // Bill type is mandatory and its absence ends the check with an error. A missing business
        // type is accepted without further checks.
        String billEntityKey = billObj.getDataEntityType().getName();
        DynamicObject billType = billObj.getDynamicObject("billtype");
        // String concatenation turns a null primary key into "null", so results are grouped under
        // that text.
        String billId = "" + billObj.getPkValue();
        if (billType == null) {
            ValidateResult valResultInfo = new ValidateResult();
            String errMsg = ResManager.loadKDString("单据类型不能为空。","ImptValidateHelperCkBillTypeNullErr","scmc-im-business",new Object[]{});
            valResultInfo.setErrValResult(errMsg);
            validateResults.addValidateResult(billId, valResultInfo);
            return;
        }
        
        DynamicObject bizType = billObj.getDynamicObject("biztype");
        if (bizType == null) {
            return;
        }
        // The business type must be among those BizTypeHelper returns for this bill type and
        // entity; ImptValidateHelper decides the message.
        ValidateResult valBizTypeRes = ImptValidateHelper.checkBizType(
                BizTypeHelper.getBizTypeIds(billType.getPkValue(), billEntityKey), bizType, billType);      
        validateResults.addValidateResult(billId, valBizTypeRes);
    }
    
    /**
     * 校验库存事务
     * @param billObj
     * @param validateResults
     */
    protected void checkInvschemes(DynamicObject billObj, ValidateResultCollection validateResults) {
        DynamicObject invschemeDy = billObj.getDynamicObject("invscheme");
        DynamicObject bizType = billObj.getDynamicObject("biztype");
               
        // Bills without a scheme are not checked here.
        if(invschemeDy== null) {
            return;
        }
        String billId = String.valueOf(billObj.getPkValue());
        
        // A scheme with no business type is always reported as a mismatch, naming the scheme.
        if(bizType == null) {
            String errMsg = String.format(ResManager.loadKDString("编码为%s的库存事务与单据的业务类型不匹配或禁用。","ProInImptValidator_1","scmc-im-opplugin",new Object[] {}), invschemeDy.getString("number"));
            ValidateResult validateResult = new ValidateResult();
            validateResult.setErrValResult(errMsg);
            validateResults.addValidateResult(billId,validateResult);
            return;
        }
        Long billBizTypeId = bizType.getLong("id");

    	// Compares the scheme against the business type id; the helper's result is added even when
    	// it carries no error.
    	ValidateResult valInvschemeRes = ImptValidateHelper.checkInvSchemes(invschemeDy, billBizTypeId);    
    	validateResults.addValidateResult(billId, valInvschemeRes);
    }
    
    /**
     * 校验库存组织的部门
     * @param billObj 单据实体对象
     * @param validateResults
     */
    protected void checkDept(DynamicObject billObj, ValidateResultCollection validateResults) {
        // Bills without an inventory org are skipped.
        DynamicObject org = billObj.getDynamicObject("org");
        if (org == null) {
            return;
        }

        // An org absent from the department map gives null, and ImptValidateHelper.checkDept
        // decides what that means.
        List<Long> invDepts = this.getOrgDeptMapping().get((Long)org.getPkValue());
        ValidateResult validateResult = ImptValidateHelper.checkDept(billObj, invDepts);
        String billId = String.valueOf(billObj.getPkValue());
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * 采购组织的部门
     * @param billObj
     * @param validateResults
     * @param purOrgKey
     * @param purDeptKey
     */
    protected void checkPurDept(DynamicObject billObj, ValidateResultCollection validateResults, String purOrgKey, String purDeptKey){
        // purOrgKey names the org field on the bill and purDeptKey the department field, so the
        // same method serves different purchase layouts.
        DynamicObject org = billObj.getDynamicObject(purOrgKey);
        if (org == null) {
            return;
        }

        // Departments come from the map scoped to purOrgIds, so this org must have been collected
        // by cachePurOrgIds before the first load.
        List<Long> invDepts = this.getPurOrgBizDeptMapping().get((Long)org.getPkValue());
        ValidateResult validateResult = ImptValidateHelper.checkPurDept(billObj, invDepts, purOrgKey, purDeptKey);
        String billId = String.valueOf(billObj.getPkValue());
        validateResults.addValidateResult(billId, validateResult);
    }
    
    /**
     * Checks the bill's business department against the business departments of its bizorg.
     */
    protected void checkBizDept(DynamicObject billObj, ValidateResultCollection validateResults) {
        DynamicObject bizOrg = billObj.getDynamicObject("bizorg");
        if(bizOrg == null) {
            return;
        }
        Long orgId = bizOrg.getLong("id");
        
        // Reads the same purOrgIds-scoped map as checkPurDept, so the bizorg id has to have been
        // collected by cachePurOrgIds first or the lookup yields null.
        List<Long> bizDepts = this.getPurOrgBizDeptMapping().get(orgId);
        ValidateResult validateResult = ImptValidateHelper.checkBizDept(billObj, bizDepts);
        
        String billId =String.valueOf(billObj.getLong("id"));
        validateResults.addValidateResult(billId, validateResult);
    }
    
    /**
     * 校验单位折扣
     * @param bill 单据实体对象
     * @param entryObj
     * @param billId
     * @param validateResults
     */
    protected void checkDiscountRate(DynamicObject bill, DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
        // Rows missing either the discount value or the discount type are not checked.
        BigDecimal discountRate = entryObj.getBigDecimal("discountrate");
        String discountType = entryObj.getString("discounttype");
        if (discountRate == null || discountType == null) {
            return;
        }
        
        // In rate mode the value is a percentage. For example, 100 passes and 120 is reported.
        if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            if (discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) > 0) {
                ValidateResult validateResult = new ValidateResult();
                String errMsg = ResManager.loadKDString("单位折扣(率)不能大于100%。","InvInTplImptValidatorCKDiscountRate","scmc-im-opplugin",new Object[]{});
                validateResult.setErrValResult(errMsg);
                validateResults.addValidateResult(billId,validateResult);
            }
        }
        
        // In unit-amount mode the discount is compared with the tax-inclusive price when the
        // bill's istax is set, and with the plain price otherwise. For example, price 50 with
        // discount 60 is reported, while 50 passes.
        if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
            boolean isTax = bill.getBoolean("istax");            
            ValidateResult validateResult = new ValidateResult();
            String errMsg = "";
            if(isTax) {
                BigDecimal priceAndTax = entryObj.getBigDecimal("priceandtax");
                if (discountRate.compareTo(priceAndTax) >0) {
                    errMsg = ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。","InvInTplImptValidatorCKDiscountRate_1","scmc-im-opplugin",new Object[]{});
                }
            }else {
                BigDecimal price = entryObj.getBigDecimal("price");
                if (discountRate.compareTo(price) >0) {
                    errMsg = ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于单价。","InvInTplImptValidatorCKDiscountRate_2","scmc-im-opplugin",new Object[]{});
                }
            }
            // Only a non-empty message is added, so rows within range add no result here.
            if(StringUtils.isNotEmpty(errMsg)) {
                validateResult.setErrValResult(errMsg);
                validateResults.addValidateResult(billId,validateResult);
            }
        }
    }
    
    /**
     * Group type "KCZ" checks operators against the inventory org ("org"), and any other type
     * against "bizorg". Bills without that org are skipped.
     */
    protected void checkOperator(String operatorGrpType, DynamicObject billObj, ValidateResultCollection validateResults) {
        boolean isInv = "KCZ".equals(operatorGrpType);               
        String orgString = isInv ? "org" : "bizorg";
        DynamicObject org = billObj.getDynamicObject(orgString);
        if (org == null) {
            return;
        }
        long orgId = org.getLong("id");

        // Operator groups are fetched per org and type through the keyed cache, so repeated bills
        // with the same pair reuse one lookup.
        Map<Long,Set<Long>> operatorGroupMapping = this.getOrgOperatorGroupMapping(orgId, operatorGrpType);
        ValidateResult validateResult = ImptValidateHelper.checkOperator(operatorGrpType, billObj, operatorGroupMapping);
        
        String billId = String.valueOf(billObj.getLong("id"));
        validateResults.addValidateResult(billId, validateResult);
    }
    
    /**
     * 检验物料库存信息
     * @param entryObj 行对象
     * @param billId 单据id
     * @param validateResults
     */
    protected void checkMaterialInfo(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
        // Stops at the first failure among a missing material, a status other than "C" and a
        // disabled record, so a row gets at most one of these messages.
        ValidateResult validateResult = new ValidateResult();
        DynamicObject materialInfo = entryObj.getDynamicObject("material");
        if (materialInfo == null) {
            String errMsg = ResManager.loadKDString("物料库存信息不允许为空，请填写物料库存信息。",
                    "ProInImptValidatorCKMaterialInfo_1","scmc-im-opplugin", new Object[] {});
            validateResult.setErrValResult(errMsg);
            validateResults.addValidateResult(billId, validateResult);
            return;
        }

        DynamicObject material = materialInfo.getDynamicObject("masterid");
        String materialNum = material.getString("number");
        String status = materialInfo.getString("status");
        // Any status other than "C" is reported together with the master material number, and the
        // check ends there.
        if (!"C".equals(status)) {
            String errMsg = String.format(
                    ResManager.loadKDString("编码为%s的物料库存信息未审核，请审核物料库存信息。",
                            "ProInImptValidatorCKMaterialInfo_2","scmc-im-opplugin", new Object[] {}),
                    materialNum);
            validateResult.setErrValResult(errMsg);
            validateResults.addValidateResult(billId, validateResult);
            return;
        }
        
        boolean enable = materialInfo.getBoolean("enable");
        if(!enable) {
            String errMsg = String.format(
                    ResManager.loadKDString("编码为%s的物料库存信息未启用，请启用物料库存信息。",
                            "ProInImptValidatorCKMaterialInfo_3","scmc-im-opplugin", new Object[] {}),
                    materialNum);
            validateResult.setErrValResult(errMsg);
            validateResults.addValidateResult(billId, validateResult);
        }
    }
    
    /**
     * 检验辅助属性
     * @param entryObj 行对象
     * @param billId 单据id
     * @param validateResults 
     */
    protected void checkAuxpty(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
        // Rows without material info are skipped. The auxiliary property data comes from materials
        // collected by cacheAuxptyMaterials before its first load.
        DynamicObject materialInvInfo = entryObj.getDynamicObject("material");
        if (materialInvInfo == null) {
            return;
        }
        
        ValidateResult validateResult = ImptValidateHelper.checkAuxpty(
                entryObj, 
                materialInvInfo, 
                this.getMaterialToAuxptys());
        validateResults.addValidateResult(billId, validateResult);
    }
    
    /**
     * 校验单位
     * @param entryObj 行对象
     * @param billId 单据ID
     * @param validateResults
     */
    protected void checkUnit(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
        // Rows without material info are skipped.
        DynamicObject materialInvInfo = entryObj.getDynamicObject("material");
        if (materialInvInfo == null) {
            return;
        }
        
        DynamicObject materialObj = materialInvInfo.getDynamicObject("masterid");
        Long materialId = materialObj.getLong("id");
        DynamicObject unit = entryObj.getDynamicObject("unit");
        // A blank unit is filled with the material's inventory unit before the check, so the
        // imported row is changed and the check uses that unit.
        if (unit == null) {
            entryObj.set("unit", materialInvInfo.getDynamicObject("inventoryunit"));
        }
        
        Long unitId = entryObj.getLong("unit.id");
        // Null when the material was not in materialToBaseUnit at the first load;
        // ImptValidateHelper.checkUnit decides the result for that case.
        Set<Long> fixedConvUnits = this.getFixedConvertTypeUnits().get(materialId);
        ValidateResult validateResult = ImptValidateHelper.checkUnit(fixedConvUnits, unitId);
        
        validateResults.addValidateResult(billId, validateResult);
    }
    
    /**
     * 校验仓库
     * @param billObj 单据对象
     * @param entryObj 行对象
     * @param validateResults
     * @param warehouseField 仓库在行上的字段名
     */
    protected void checkWarehouse(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults,
            String warehouseField) {
        // warehouseField names the warehouse field on the row. Rows without a warehouse, and bills
        // without an inventory org, are skipped.
        DynamicObject warehouse = entryObj.getDynamicObject(warehouseField);
        DynamicObject org = billObj.getDynamicObject("org");
        
        if (warehouse == null || org == null) {
            return;
        }
        // Only the "im_purinbill" and "im_saloutbill" entities read the bill's isinitbill flag.
        // Every other entity is checked as a non-initial bill.
        boolean isInitBill = "im_purinbill".equals(billObj.getDataEntityType().getName())
                || "im_saloutbill".equals(billObj.getDataEntityType().getName());
        if(isInitBill) {
            isInitBill = billObj.getBoolean("isinitbill");
        }
        
        Set<Long> warehouseIds = this.getOrgWarehouseMapping().get((Long)org.getPkValue());
        ValidateResult validateResult =
                ImptValidateHelper.checkWarehouse(entryObj, warehouseIds, org, isInitBill, warehouseField);
        String billId = String.valueOf(billObj.getLong("id"));
        validateResults.addValidateResult(billId, validateResult);
    }
    
    /**
     * 校验仓位
     * @param entryObj
     * @param billId
     * @param validateResults
     * @param warehouseField 仓库在行上的字段名    仓位对应仓库字段
    */
    protected void checkLocation(DynamicObject entryObj, String billId, ValidateResultCollection validateResults,
            String warehouseField, String locationField) {
        // locationField names the location field checked against the row's warehouse. Rows without
        // a warehouse are skipped.
        DynamicObject warehouse = entryObj.getDynamicObject(warehouseField);
        if (warehouse == null) {
            return;
        }
        
        ValidateResult validateResult = ImptValidateHelper.checkLocation(entryObj, warehouse, locationField);
        validateResults.addValidateResult(billId, validateResult);
    }
    
    /**
     * 校验批号
     * @param entryObj
     * @param billId
     * @param validateResults
     */
    protected void checkLotNumber(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
        // Lot numbers are only checked on rows that carry material info.
        DynamicObject materialInfo = entryObj.getDynamicObject("material");
        if (materialInfo == null) {
            return;
        }
        
        ValidateResult validateResult = ImptValidateHelper.checkLotNumber(entryObj);
        validateResults.addValidateResult(billId, validateResult);
    }
    
    /**
     * 校验生产日期和失效日期
     * @param entryObj
     * @param billId
     * @param validateResults
     */
    protected void checkProduceDateAndExpiryDate(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
        // Production and expiry dates are only checked on rows that carry material info.
        DynamicObject materialInfo = entryObj.getDynamicObject("material");
        if (materialInfo == null) {
            return;
        }
        
        ValidateResult validateResult = ImptValidateHelper.checkProduceDateAndExpiryDate(entryObj);
        validateResults.addValidateResult(billId, validateResult);
    }
    
    /**
     * 校验库存类型和货主类型
     * @param billObj
     * @param entryObj
     * @param validateResults
     */
    protected void checkInvTypeOwner(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
        // Bills without an inventory org or scheme are skipped.
        DynamicObject org = billObj.getDynamicObject("org");
        if (org == null ) {
            return;
        }
        DynamicObject invScheme = billObj.getDynamicObject("invscheme");        
        if (invScheme == null ) {
            return;
        }

        // A scheme flagged isnotupdate skips all owner and type checks. Otherwise the in side is
        // checked when isinupdate is set and the out side when isoutupdate is set, with the in
        // side first when both are set.
        boolean isNotUpdate = invScheme.getBoolean("isnotupdate");
        if(!isNotUpdate) {
            boolean isInUpdate = invScheme.getBoolean("isinupdate");
            boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
            String billId = String.valueOf(billObj.getLong("id"));
            if(isInUpdate && isOutUpdate) {
                checkInOutUpdate(true,org,billId, entryObj,invScheme,validateResults);
                checkInOutUpdate(false,org,billId, entryObj,invScheme,validateResults);
            }else if(isInUpdate) {
                checkInOutUpdate(true,org,billId, entryObj,invScheme,validateResults);
            }else if(isOutUpdate) {
                checkInOutUpdate(false,org,billId, entryObj,invScheme,validateResults);
            }
        }  
    }
    
    /**
     * 校验入库是否更新 或者出库是否更新
     * @param isInUpdate 
     * @param org
     * @param billId
     * @param entryObj
     * @param invScheme
     * @param validateResults
    */
    private void checkInOutUpdate(boolean isInUpdate, DynamicObject org, String billId, DynamicObject entryObj,DynamicObject invScheme,
            ValidateResultCollection validateResults) {
        // The isInUpdate flag selects the in-side row fields (invtype, owner, keeper and so on) or
        // their "out" counterparts, plus the matching scheme entries.
        String invSchemeNum = invScheme.getString("number");
        // This runs before the fields below are read, so ownerType and keeperType hold the
        // scheme's values, and an org-type keeper already equals the inventory org.
        this.setDefaultValue(isInUpdate,org,entryObj,invScheme);
        DynamicObject invType;
        DynamicObject invStatus;
        DynamicObjectCollection invTypeEntry;
        DynamicObjectCollection invStatusEntry;
        String ownerType;
        DynamicObject owner;
        String keeperType;
        DynamicObject keeper;
        String billKey = this.getBillKey();


        if (isInUpdate) {
            invType = entryObj.getDynamicObject("invtype");
            invStatus = entryObj.getDynamicObject("invstatus");
            invTypeEntry = invScheme.getDynamicObjectCollection("invtypeentry");
            invStatusEntry = invScheme.getDynamicObjectCollection("invstatusentry");
            ownerType = entryObj.getString("ownertype");
            owner = entryObj.getDynamicObject("owner");
            keeperType = entryObj.getString("keepertype");
            keeper =  entryObj.getDynamicObject("keeper");
        } else {
            invType = entryObj.getDynamicObject("outinvtype");
            invStatus = entryObj.getDynamicObject("outinvstatus");
            invTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
            invStatusEntry = invScheme.getDynamicObjectCollection("outinvstatusentry");
            ownerType = entryObj.getString("outownertype");
            owner = entryObj.getDynamicObject("outowner");
            keeperType = entryObj.getString("outkeepertype");
            keeper =  entryObj.getDynamicObject("outkeeper");
        }

        // For "im_purinbill" a missing in-side owner and keeper are defaulted. Whatever is still
        // empty afterwards is reported by isEmpty.
        if("im_purinbill".equals(billKey)) {
            //入库设置 默认为主组织
            owner = setOwner(entryObj, isInUpdate, ownerType, owner);
            keeper = setKeeper(entryObj, org, isInUpdate, keeperType, keeper);
            isEmpty(isInUpdate, owner, keeper, billId, validateResults);
        }
        //库存类型为空 取默认
        if (invType == null) {
            setDefaultInvType(isInUpdate, entryObj, invTypeEntry);
        }

        //库存状态为空 取默认
        if (invStatus == null) {
            setDefaultInvStatus(isInUpdate, entryObj, invStatusEntry);
        }

        //产品入库单货主为空时，设置默认货主
        if(owner == null && "im_productinbill".equals(billKey)) {
            setDefaultOwner(isInUpdate, org, entryObj);
        }

        // A disabled owner is recorded with addValidateInfo using the owner number, not as a
        // ValidateResult error.
        if (owner != null) {
            boolean enable = checkOwnerEnable(owner);
            if(!enable) {
                String number = owner.getString("number");
                String errMsg = String.format(
                        ResManager.loadKDString("编码为%s货主被禁用","InvInTplImptValidatorCheckInOutUpdateErr","scmc-im-opplugin", new Object[] {}),
                            number);              
                    validateResults.addValidateInfo(billId, errMsg);
            }
        }

        if(org == null) {
            return;
        }
        // Checks that the row's inventory type is allowed by the scheme's type entries, named by
        // the scheme number in messages.
        ValidateResult validateResult = ImptValidateHelper.checkInvType(isInUpdate, invType, invTypeEntry, invSchemeNum);
        validateResults.addValidateResult(billId, validateResult);


        // 校验货主
        String ownerMsg = ResManager.loadKDString("货主","InvInTplImptValidatorCheckInOutUpdateErr_1","scmc-im-opplugin", new Object[] {});
        // Supplier and customer owners must be usable by the inventory org. Other owner types
        // produce an empty result.
        ValidateResult ownerResult = checkSupplierOrCustomerOwner( org,  owner,  ownerType, ownerMsg);
        validateResults.addValidateResult(billId, ownerResult);

        // 校验保管者
        String keeperMsg = ResManager.loadKDString("保管者","InvInTplImptValidatorCheckInOutUpdateErr_2","scmc-im-opplugin", new Object[] {});
        // The keeper goes through the same supplier-or-customer check, labelled as the keeper in
        // messages.
        ValidateResult keeperResult = checkSupplierOrCustomerOwner( org,  keeper,  keeperType, keeperMsg);
        validateResults.addValidateResult(billId, keeperResult);

        // The accounting-owner check applies only when the owner type is an organisation.
        if (BOS_ORG.equals(ownerType)) {
            ValidateResult accOwnerResult = checkAccOwner(isInUpdate, org, entryObj,owner, ownerType);
            validateResults.addValidateResult(billId, accOwnerResult);
        }
    }

    /**
     * Sets the in-side keeper to the inventory org when it is blank and its type is an
     * organisation. The possibly changed keeper is returned for the empty check.
     */
    private DynamicObject setKeeper(DynamicObject entryObj, DynamicObject org, boolean isInUpdate, String keeperType, DynamicObject keeper) {
        //当前设置默认值
        if (isInUpdate&&keeper==null&&BOS_ORG.equals(keeperType)) {
            keeper = org;
            entryObj.set("keeper", org);
        }
        return keeper;
    }

    /**
     * When the in-side owner is blank and of organisation type, it is taken from the company of
     * the row's requesting org (entryreqorg) and loaded through the bos_org cache. If no company
     * id comes back, the owner stays null.
     */
    private DynamicObject setOwner(DynamicObject entryObj, boolean isInUpdate, String ownerType, DynamicObject owner) {
        if (isInUpdate && owner == null && BOS_ORG.equals(ownerType)) {
            DynamicObject reqOrg = entryObj.getDynamicObject("entryreqorg");
            Map<String, Object> orgMap = OrgUnitServiceHelper.getCompanyByOrg((Long)reqOrg.getPkValue(), false, true);
            if (orgMap != null) {
                Object id = orgMap.get("id");
                if (id != null) {
                    owner = getBosOrgUsedMap((Long) id);
                    entryObj.set("owner", owner);
                }
            }
        }
        return owner;
    }

    /**
     * Checks owner and keeper separately, so both can be reported for one row. The message names
     * the in or out side from isInUpdate.
     */
    private void isEmpty(boolean isInUpdate, DynamicObject owner, DynamicObject keeper, String billId, ValidateResultCollection validateResults) {
        if (owner == null) {
            ValidateResult validateResult = new ValidateResult();
            String errMsg;
            if(isInUpdate){
                errMsg = ResManager.loadKDString("入库货主不能为空",
                        "InvInTplImptValidatorIsEmptyErr","scmc-im-opplugin", new Object[] {});
            }else{
                errMsg = ResManager.loadKDString("出库货主不能为空",
                        "InvInTplImptValidatorIsEmptyErr_1","scmc-im-opplugin", new Object[] {});
            }
            validateResult.setErrValResult(errMsg);
            validateResults.addValidateResult(billId, validateResult);
        }
        if (keeper == null) {
            ValidateResult validateResult = new ValidateResult();
            String errMsg;
            if(isInUpdate){
                errMsg = ResManager.loadKDString("入库保管者不能为空",
                        "InvInTplImptValidatorIsEmptyErr_2","scmc-im-opplugin", new Object[] {});
            }else{
                errMsg = ResManager.loadKDString("出库保管者不能为空",
                        "InvInTplImptValidatorIsEmptyErr_3","scmc-im-opplugin", new Object[] {});
            }
            validateResult.setErrValResult(errMsg);
            validateResults.addValidateResult(billId, validateResult);
        }
    }

    /**
     * Only supplier and customer types are checked, and any other type returns an empty result. A
     * missing owner of those types returns null instead.
     */
    private ValidateResult checkSupplierOrCustomerOwner(DynamicObject org, DynamicObject owner, String type, String message) {
        ValidateResult validateResult = new ValidateResult();
        if ("bd_customer".equals(type) || "bd_supplier".equals(type)) {
            Long pkValue = (Long) org.getPkValue();
            if(owner ==null){
                return null;
            }
            List<Object> ownerIds;
            if ("bd_supplier".equals(type)) {
                // The org's confirmed supplier or customer ids come from the per-org caches, which
                // also confirm this owner on first sight.
                ownerIds = this.getSupplierMaps(pkValue,owner.getPkValue());
            } else {
                ownerIds = this.getCustomerMaps(pkValue,owner.getPkValue());
            }
            validateResult =ImptValidateHelper.checkSupplierOrCustomerOwner(type, owner, org, ownerIds, message);
        }
        return validateResult;
    }

    /**
     * 校验核算货主
     * @param isInUpdate
     * @param org
     * @param entryObj
     * @param owner
     * @param ownerType
     * @return
     */
    protected ValidateResult checkAccOwner(boolean isInUpdate, DynamicObject org, DynamicObject entryObj, DynamicObject owner, String ownerType){
        // Accounting owners come from the map scoped to orgIds. An org missing from it passes null
        // to ImptValidateHelper.checkOwner.
        Map<Long, List<Object>> orgToAccOwners = this.getOrgToAccOwners();
        Long orgId = org.getLong("id");
        List<Object> accOwners = orgToAccOwners.get(orgId);
        return ImptValidateHelper.checkOwner(ownerType, owner, org, accOwners);
    }

    /**
     * 验证货主是否启用
     * @param owner
     * @return
     */
    private boolean checkOwnerEnable(DynamicObject owner) {
        // An organisation owner is reloaded through the bos_org cache to read its enable field.
        // Only the exact DISABLE value counts as disabled, so a missing value counts as enabled.
        boolean isEnable =true;
        if(BOS_ORG.equals(owner.getDataEntityType().getName())){
            owner = getBosOrgUsedMap((Long)owner.getPkValue());
        }
        Object enable = owner.get("enable");
        if(EnableStatusEnum.DISABLE.getValue().equals(enable)){
            isEnable =false;
        }
        return isEnable;
    }

    /**
     * 设置默认库存类型
     * @param isInUpdate
     * @param entryObj
     * @param invTypeEntrys
     */
    private void setDefaultInvType(boolean isInUpdate,DynamicObject entryObj, DynamicObjectCollection invTypeEntrys) {
        // Copies the type from the first scheme entry flagged as default into the row. If no entry
        // is flagged, the row is left unchanged.
        String invType = isInUpdate ? "invtype":"outinvtype";
        String isDefault = isInUpdate ? "invtypeisdefault":"outinvtypeisdefault";
        for (DynamicObject invTypeObj : invTypeEntrys) {
            boolean defaultInv = invTypeObj.getBoolean(isDefault);
            if (defaultInv) {
                Object defInvType = invTypeObj.get(invType);
                entryObj.set(invType, defInvType);
                break;
            }
        }
    }

    /**
     * 设置默认库存状态
     * @param isInUpdate
     * @param entryObj
     * @param invStatusEntry
     */
    private void setDefaultInvStatus(boolean isInUpdate,DynamicObject entryObj, DynamicObjectCollection invStatusEntry) {
        // Copies the status from the first scheme entry flagged as default. The in or out field
        // names are chosen by isInUpdate.
        String invStatus = isInUpdate ? "invstatus":"outinvstatus";
        String isDefault = isInUpdate ? "invstatusisdefault":"outinvstatusisdefault";
        for (DynamicObject invStatusObj : invStatusEntry) {
            boolean defaultInv = invStatusObj.getBoolean(isDefault);
            if (defaultInv) {
                Object defInvStatus = invStatusObj.get(invStatus);
                entryObj.set(invStatus, defInvStatus);
                break;
            }
        }
    }

    /**
     * 设置默认货主
     * @param isInUpdate
     * @param org
     * @param entryObj
     */
    private void setDefaultOwner(boolean isInUpdate,DynamicObject org,DynamicObject entryObj){
        // The default owner id comes from OwnerHelper for the inventory org, and the record is
        // fetched through the ownerMapping cache.
        Object defaultOwner = OwnerHelper.getOwnerDefValue((Long)org.getPkValue());
        String owner = isInUpdate ? "owner":"outowner";
        Map<Object, DynamicObject> ownerMapping = this.getOwnerMapping(defaultOwner);
        entryObj.set(owner,ownerMapping.get(defaultOwner));
    }

    /**
     * 根据入库更新设置默认值
     * @param isInUpdate
     * @param org
     * @param entryObj
     * @param invScheme
     */
    private void setDefaultValue(boolean isInUpdate,DynamicObject org, DynamicObject entryObj, DynamicObject invScheme) {
        // Overwrites the row's owner type and keeper type with the scheme's values, whatever was
        // imported. An organisation-type keeper is set to the inventory org.
        if(isInUpdate){
            entryObj.set("ownertype", invScheme.get("ownertype"));
            String keeperType = invScheme.getString("keepertype");
            entryObj.set("keepertype", keeperType);
            if(BOS_ORG.equals(keeperType)){
                entryObj.set("keeper", org);
            }
        }else{
            // The out side also resets the out inventory status to the scheme default when one is
            // flagged, so an imported out status is replaced.
            DynamicObjectCollection outInvStatusEntry = invScheme.getDynamicObjectCollection("outinvstatusentry");
            setDefaultInvStatus(false,entryObj,outInvStatusEntry);
            entryObj.set("outownertype", invScheme.get("outownertype"));
            String keeperType = invScheme.getString("outkeepertype");
            entryObj.set("outkeepertype", keeperType);
            if(BOS_ORG.equals(keeperType)){
                entryObj.set("outkeeper", org);
            }
        }
    }
    
    /**
     * 校验实发数量与第二数量
     * @param entryObj
     * @param billId
     * @param validateResults
     */
    protected void checkQty(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
        // The main quantity and the second-unit quantity are checked together by
        // ImptValidateHelper.checkQty.
        BigDecimal qty = entryObj.getBigDecimal("qty");      
        BigDecimal qtyunit2nd = entryObj.getBigDecimal("qtyunit2nd");
        ValidateResult validateResult = ImptValidateHelper.checkQty(qty, qtyunit2nd);
        validateResults.addValidateResult(billId, validateResult);
    }
    
    /**
     * 校验单价
     * @param entryObj
     * @param billId
     * @param validateResults
     */
    protected void checkPrice(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
        // Runs the plain unit price through ImptValidateHelper.checkPrice.
        BigDecimal price = entryObj.getBigDecimal("price");      
        ValidateResult validateResult = ImptValidateHelper.checkPrice(price);
        validateResults.addValidateResult(billId, validateResult);
    }
    
    /**
     * 校验含税单价
     * @param entryObj
     * @param billId
     * @param validateResults
     */
    protected void checkPriceAndTax(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
        // The tax-inclusive price goes through the same checkPrice rule as the plain price.
        BigDecimal price = entryObj.getBigDecimal("priceandtax");      
        ValidateResult validateResult = ImptValidateHelper.checkPrice(price);
        validateResults.addValidateResult(billId, validateResult);
    }
    
    /**
     * 校验项目号
     * @param entryObj
     * @param billId
     * @param validateResults
     */
    protected void checkProject(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
        // The project may be null; ImptValidateHelper.checkProject decides what that means.
        DynamicObject project = entryObj.getDynamicObject("project");
        ValidateResult validateResult = ImptValidateHelper.checkProject(project);
        validateResults.addValidateResult(billId, validateResult);
    }
    
    /**
     * 校验税率
     * @param billObj
     * @param entryObj
     * @param billId
     * @param validateResults
     */
    protected void checkTaxRateId(DynamicObject billObj, DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
        // A row without a tax rate record also has its numeric taxrate cleared, so no rate value
        // remains.
        DynamicObject taxRateId = entryObj.getDynamicObject("taxrateid");
        if (taxRateId == null) {
            entryObj.set("taxrate",null);
            return;
        }

        Object enable = taxRateId.get("enable");
        // A disabled tax rate is recorded as info with its number, and the remaining tax checks
        // are skipped.
        if(EnableStatusEnum.DISABLE.getValue().equals(enable)){
            String number = taxRateId.getString("number");
            String errMsg = String.format(
                    ResManager.loadKDString("编码为%s税率被禁用","InvInTplImptValidatorTaxRateIdErr","scmc-im-opplugin", new Object[] {}),
                        number);              
                validateResults.addValidateInfo(billId, errMsg);
                return;
        }
        // The full tax rate map is passed so the helper can compare the row against the loaded
        // record.
        Map<Object, DynamicObject> taxRateIdMapping = this.getCacheTaxRateIdMapping();
        ValidateResult validateResult = ImptValidateHelper.checkTaxRateId(billObj, entryObj, taxRateIdMapping);
        validateResults.addValidateResult(billId, validateResult);
    }
    
    /**
     * 校验采购业务组织
     * @param billObj
     * @param validateResults
     */
    protected void checkBizOrg(DynamicObject billObj, ValidateResultCollection validateResults) {
        // Checks the bill's purchase organisation against those mapped to its inventory org, a map
        // scoped to orgIds at the first call.
        Map<Long, List<Long>> invToPurOrgs = this.getInvToPurOrgs();
        String billId = String.valueOf(billObj.getPkValue());
        ValidateResult validateResult = ImptValidateHelper.checkBizOrg(billObj, invToPurOrgs);
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * Reads orgAndSupIds as filled by cacheOrgAndSupIds. Without that call the map is empty.
     */
    protected void checkSupplier(DynamicObject billObj, ValidateResultCollection validateResults) {
        ValidateResult validateResult = ImptValidateHelper.checkSupplier(billObj, orgAndSupIds);
        validateResults.addValidateResult(String.valueOf(billObj.getPkValue()), validateResult);
    }

    /**
     * 校验结算方式
     * @param billObj
     * @param validateResults
     */
    protected void checkSettleType(DynamicObject billObj, ValidateResultCollection validateResults){
        // Settlement types are loaded once and shared by all bills.
        Map<Object, DynamicObject> settleTypeMapping = this.getSettleTypeMapping();
        String billId = String.valueOf(billObj.getPkValue());
        ValidateResult result = ImptValidateHelper.checkSettleType(billObj, settleTypeMapping);
        validateResults.addValidateResult(billId, result);
    }

    /**
     * 校验付款条件
     * @param billObj
     * @param validateResults
     */
    protected void checkPayCondition(DynamicObject billObj, ValidateResultCollection validateResults){
        // Payment conditions are loaded once and shared by all bills.
        Map<Object, DynamicObject> payConditionMapping = this.getPayConditionMapping();
        String billId = String.valueOf(billObj.getPkValue());
        ValidateResult result = ImptValidateHelper.checkPayCondition(billObj, payConditionMapping);
        validateResults.addValidateResult(billId, result);
    }
    
    /**
     * 校验业务控制
     * @param billObj    单据
     * @param entryObj   分录
     * @param billId     单据id
     * @param validateResults
     * @param materialKey   分录上物料字段名
     * @param bizTypeKey    单据上业务类型字段名
     */
    protected void checkMaterialBusinessControl(DynamicObject billObj,DynamicObject entryObj,String billId, ValidateResultCollection validateResults,
            String materialKey,String bizTypeKey){
        // The business type is read before the material check, so the bill's bizTypeKey field must
        // be set.
        DynamicObject bizType = billObj.getDynamicObject(bizTypeKey);
        Long pkValue = (Long)bizType.getPkValue();
        List<Long> vmi = getBizTypeList(VMI_KEY);
        ValidateResult validateResult = new ValidateResult();
        DynamicObject materialInfo = entryObj.getDynamicObject(materialKey);
        // Rows without material info are skipped.
        if(materialInfo == null){  
            return;
        }
        
        DynamicObject material = materialInfo.getDynamicObject("masterid");
        String materialNum = material.getString("number");
        String errMsg="";
        // Under a VMI business type the master material must enable VMI.
        if(vmi.contains(pkValue)){
            boolean enableVmi = material.getBoolean("enablevmi");
            if(!enableVmi){
                errMsg = String.format(
                        ResManager.loadKDString("编码为%s物料不可VMI","InvInTplImptValidatorMaterialBusinessControl","scmc-im-opplugin", new Object[] {}),
                        materialNum);                
            }
        }
        List<Long> asset = getBizTypeList(ASSET_KEY);
        // Under an asset business type the material must enable assets. A type in both lists would
        // keep only the asset message, because it replaces errMsg.
        if(asset.contains(pkValue)){
            boolean enableAsset = material.getBoolean("enableasset");
            if(!enableAsset){
                errMsg = String.format(
                        ResManager.loadKDString("编码为%s物料不可资产","InvInTplImptValidatorMaterialBusinessControl_0","scmc-im-opplugin", new Object[] {}),
                        materialNum);
            }
        }
        
        if(StringUtils.isNotBlank(errMsg)) {
            validateResult.setErrValResult(errMsg);
            validateResults.addValidateResult(billId, validateResult);
        }
    }
    
    /**
     * Builds a new list on each call: four VMI ids for VMI_KEY, three asset ids for ASSET_KEY, and
     * an empty list for any other key.
     */
    private List<Long> getBizTypeList(String key){
        List<Long> list = new ArrayList<>(5);
        if(VMI_KEY.equals(key)){
            list.add(BizTypeConsts.BIZTYPE_PURIN_VMI);
            list.add(BizTypeConsts.BIZTYPE_PURINRETURN_VMI);
            list.add(BizTypeConsts.BIZTYPE_MOUT_VMI);
            list.add(BizTypeConsts.BIZTYPE_MOUTRETURN_VMI);
        }
        if(ASSET_KEY.equals(key)){
            list.add(BizTypeConsts.BIZTYPE_PURIN_ASSET);
            list.add(BizTypeConsts.BIZTYPE_PURINRETURN_ASSET);
            list.add(BizTypeConsts.BIZTYPE_MROUT_ASSET);
        }
        return list;
    }
    
    /**
     * Bills without a business org are skipped. The org must have the org-unit function.
     */
    protected void checkBizorg(DynamicObject billObj, ValidateResultCollection validateResults) {
        DynamicObject bizOrg = billObj.getDynamicObject("bizorg");
        if (bizOrg == null) {
            return;
        }

        boolean isOrgUnit = OrgUnitServiceHelper.checkOrgFunction((Long) bizOrg.getPkValue(), OrgViewTypeEnum.IS_ORGUNIT.getViewType());
        ValidateResult valResultInfo = new ValidateResult();

        if (!isOrgUnit) {
            String errMsg = String.format(ResManager.loadKDString("业务组织必须为业务单元", "ProInImptValidatorCKBizOrg", 
                    "scmc-im-opplugin", new Object[] {}));
            valResultInfo.setErrValResult(errMsg);
        }

        String billId = String.valueOf(billObj.getPkValue());
        // An empty result is added when the business org passes.
        validateResults.addValidateResult(billId, valResultInfo);
    }

    /**
     * 缓存每条数据所属组织,组织下供应商缓存（组织为主键）
     * @param dataEntities 数据实体
     */
    protected void cacheOrgAndSupIds(ExtendedDataEntity[] dataEntities) {
        // Groups supplier ids by org across all bills so that each org needs one query. A missing
        // org or supplier becomes 0. For example, bills (org 100, sup 5), (100, 5) and (100, 7)
        // give {100: {5, 7}} and one query.
        Map<Long, Set<Object>> billOrgSupIds = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billObj = dataEntity.getDataEntity();
            DynamicObject org = billObj.getDynamicObject("org");
            Long orgId = (org == null) ? Long.valueOf(0L) : (Long) org.getPkValue();
            DynamicObject supplier = billObj.getDynamicObject("supplier");
            Object supplierId = (supplier == null) ? Long.valueOf(0L) : supplier.getPkValue();

            Set<Object> supIds = billOrgSupIds.get(orgId);
            if (supIds == null) {
                supIds = new HashSet<>(16);
                billOrgSupIds.put(orgId, supIds);
            }
            supIds.add(supplierId);
        }

        // Stores each org's result in orgAndSupIds and overwrites any earlier result for the same
        // org.
        for (Map.Entry<Long, Set<Object>> orgAndSupId : billOrgSupIds.entrySet()) {
            orgAndSupIds.put(orgAndSupId.getKey(), querySupIds(orgAndSupId));
        }

    }

    /**
     * Filters the supplier base data for that org by the collected ids, with the ENABLE status and
     * status "C", so only usable suppliers remain.
     */
    private Set<Long> querySupIds(Map.Entry<Long, Set<Object>> orgAndSupId) {
        QFilter filter = new QFilter("id", "in", orgAndSupId.getValue());
        filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        filter.and("status", "=", "C");
        DynamicObjectCollection queryBaseData =
                BaseDataServiceHelper.queryBaseData("bd_supplier", orgAndSupId.getKey(), filter, "id");
        // Returns the matching ids as a set. Ids that fail the filter, including a 0 placeholder,
        // are simply absent.
        return queryBaseData.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
    }

}
