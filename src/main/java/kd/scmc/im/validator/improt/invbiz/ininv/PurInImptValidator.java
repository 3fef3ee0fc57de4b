/*
 * Import validator for one kind of purchase-side inbound bill. It caches supplier ids, settlement
 * orgs, legal-entity settlement orgs per inventory org and supplier contacts, loading most lookups
 * lazily and reusing them across bills. Head checks cover purchase org, department, operators,
 * supplier, settle type, pay condition and trade path. Entry checks validate and sometimes fill in
 * the demand org and settlement org, then check suppliers and contacts. Owners are accepted only
 * when they belong to the inventory org's settlement orgs or the demand org's settlement org.
 */
package kd.scmc.im.validator.improt.invbiz.ininv;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.scmc.im.business.helper.importdata.ImptDataSourceHelper;
import kd.scmc.im.business.helper.importdata.ImptValidateHelper;
import kd.scmc.im.business.pojo.ValidateResult;
import kd.scmc.im.business.pojo.ValidateResultCollection;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.enums.EnableStatusEnum;

/**
 * @description 采购入库单
 */
public class PurInImptValidator extends InvInTplImptValidator {

    // 供货供应商
    private Set<Long> providerSupplierIds = new HashSet<>(16);
    // 采购组织 : 需求组织
    private Map<Object, Object> purOrgToReqOrgMapping = new HashMap<>(16);

    // 采购组织 : 对应核算组织
    private Map<Long, Long> purOrgToSettleOrgMapping = new HashMap<>(16);

    // 供应商联系人映射关系
    private Map<Object, DynamicObject> cacheProviderLinkMan = new HashMap<>(16);
    // 核算主体映射
    private Map<Long, DynamicObject> bosOrgMap = new HashMap<>(16);

    // 当前组织下其他法人核算组织
    private Map<Object, Set<Long>> orgToSettleOrgMap;

    /**
     * @description 查询被依赖组织下其他核算组织
     * @return void
     **/
    public void cacheOrgToSettleOrgMap() {
        // Replaces the whole map with a fresh query over the org ids gathered so far; it is re-run
        // for each bill head.
        orgToSettleOrgMap = ImptDataSourceHelper.getOrgToSettleOrgs(getOrgIds());
    }

    /**
     * @description 查询被依赖组织下其他核算组织
     * @param orgId
     * @return java.util.Set
     **/
    public Set<Long> getOrgToSettleOrgMap(Long orgId) {
        // Returns an empty set while the map is not loaded. Otherwise it returns the cached set
        // itself, not a copy.
        Set<Long> result = new HashSet<>(16);
        if (orgToSettleOrgMap != null) {
            result = orgToSettleOrgMap.get(orgId);
        }
        return result;
    }

    /**
     * @description 获取核算主体
     * @param id
     * @return kd.bos.dataentity.entity.DynamicObject
     **/
    public DynamicObject getBosOrgMap(Long id) {
        DynamicObject bosOrg;
        // containsKey is used instead of a null test, so a null lookup result is cached too and
        // not queried again.
        if (bosOrgMap.containsKey(id)) {
            bosOrg = bosOrgMap.get(id);
        } else {
            bosOrg = ImptDataSourceHelper.getBosOrgs(id);
            bosOrgMap.put(id, bosOrg);
        }
        return bosOrg;
    }

    protected void cacheProviderSupplierIds(DynamicObject entryObj) {
        // Collects supplier ids so contacts can later be loaded in one batch by
        // getCacheProviderLinkMan.
        DynamicObject providerSupplier = entryObj.getDynamicObject("providersupplier");
        if (providerSupplier != null) {
            providerSupplierIds.add((Long) providerSupplier.getPkValue());
        }
    }

    protected Map<Object, Object> getPurOrgToReqOrgMapping() {
        // Loaded when the map is empty, from whatever getPurOrgIds() holds at that moment. The map
        // holds two kinds of keys: the purchase org pk with its demand-org id list, and pk plus
        // "_tag" with a Boolean.
        if (purOrgToReqOrgMapping.isEmpty()) {
            purOrgToReqOrgMapping = ImptDataSourceHelper.getPurToReqOrgs(getPurOrgIds());
        }

        return purOrgToReqOrgMapping;
    }

    protected Long getPurOrgToSettleOrgMapping(Long id) {
        Long orgId;
        // Same per-id cache as getBosOrgMap: a null company result is stored and not re-queried.
        if (purOrgToSettleOrgMapping.containsKey(id)) {
            orgId = purOrgToSettleOrgMapping.get(id);
        } else {
            orgId = ImptDataSourceHelper.getCompanyByOrg(id);
            purOrgToSettleOrgMapping.put(id, orgId);
        }

        return orgId;
    }


    protected Map<Object, DynamicObject> getCacheProviderLinkMan() {
        // Loaded once, for the supplier ids collected before the first call, and keyed by contact
        // pk.
        if (cacheProviderLinkMan.isEmpty()) {
            cacheProviderLinkMan = ImptDataSourceHelper.cacheProviderLinkMan(providerSupplierIds);
        }

        return cacheProviderLinkMan;
    }

    @Override
    protected void cacheData(ExtendedDataEntity[] dataEntities) {
        // Parent caching runs first; settlement currency, exchange-rate table and org/supplier ids
        // are then added for all bills.
        super.cacheData(dataEntities);
        cacheSettleCurrency();
        cacheExratetable();
        cacheOrgAndSupIds(dataEntities);
    }

    @Override
    protected void cacheHeadData(DynamicObject billObj) {
        cacheOrgIds(billObj);
        // Must follow cacheOrgIds so the query includes the current bill's inventory org.
        cacheOrgToSettleOrgMap();
        cacheBillBizTypeKeys(billObj);
        cachePurOrgIds(billObj, "bizorg");
    }

    @Override
    protected void cacheEntryData(DynamicObject billObj, DynamicObject entryObj) {
        super.cacheEntryData(billObj, entryObj);
        cacheAuxptyMaterials(entryObj);
        cacheMlToBaseUnit(entryObj);
        cacheProviderSupplierIds(entryObj);
    }

    @Override
    protected void checkF7(DynamicObject billObj, ValidateResultCollection validateResults) {
        super.checkF7(billObj, validateResults);
        checkInvschemes(billObj, validateResults);
        checkBizOrg(billObj, validateResults);
        // The purchase department is checked against the "bizorg" purchase org.
        checkPurDept(billObj, validateResults, "bizorg", "bizdept");
        // The operator is checked twice, with group codes "CGZ" and "KCZ", each against its own
        // department context.
        checkOperator("CGZ", billObj, validateResults);

        checkDept(billObj, validateResults);
        checkOperator("KCZ", billObj, validateResults);

        checkSupplier(billObj, validateResults);

        checkSettleType(billObj, validateResults);

        checkPayCondition(billObj, validateResults);
        checkTransactePath(billObj, validateResults);
    }

    private void checkTransactePath(DynamicObject billObj,
                                    ValidateResultCollection validateResults) {
        DynamicObject transactePath = billObj.getDynamicObject("transactepath");
        //校验交易路径
        if (transactePath == null) {
            return;
        }
        // Only a path with status "C" that is not disabled passes; any other status fails even
        // when enabled.
        String status = transactePath.getString("status");
        String enable = transactePath.getString("enable");
        // 未审核或已禁用的交易路径不可用
        if (!"C".equals(status) || EnableStatusEnum.DISABLE.getValue().equals(enable)) {
            ValidateResult valResultInfo = new ValidateResult();
            // 交易路径为禁用
            String errMsg = ResManager.loadKDString("交易路径为禁用",
                    "PurInImptValidatorTransactePath",
                    "scmc-im-opplugin", new Object[0]);
            valResultInfo.setErrValResult(errMsg);
            String billId = String.valueOf(billObj.getPkValue());
            validateResults.addValidateResult(billId, valResultInfo);
        }
    }

    @Override
    public void checkText(DynamicObject billObj, ValidateResultCollection validateResults) {
        String billId = String.valueOf(billObj.getPkValue());

        // 备注校验
        checkComment(billObj, billId, validateResults);
    }


    @Override
    protected void checkEntryF7(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
        super.checkEntryF7(billObj, entryObj, validateResults);
        String billId = String.valueOf(billObj.getLong("id"));

        // Material info is checked before the business-control check on the same "material" field
        // with the bill's "biztype".
        checkMaterialInfo(entryObj, billId, validateResults);
        checkMaterialBusinessControl(billObj, entryObj, billId, validateResults, "material", "biztype");

        checkAuxpty(entryObj, billId, validateResults);
        checkUnit(entryObj, billId, validateResults);
        // Receiving and outgoing warehouse/location pairs are each checked, the location against
        // its own warehouse field.
        checkWarehouse(billObj, entryObj, validateResults, "warehouse");
        checkLocation(entryObj, billId, validateResults, "warehouse", "location");
        checkWarehouse(billObj, entryObj, validateResults, "outwarehouse");
        checkLocation(entryObj, billId, validateResults, "outwarehouse", "outlocation");
        // May write a default demand org onto the entry, so later steps reading "entryreqorg" see
        // a value.
        checkEntryReqOrg(billObj, entryObj, validateResults, "bizorg", "entryreqorg");
        checkInvTypeOwner(billObj, entryObj, validateResults);
        // May write the purchase org's settlement org onto an entry that lacks one.
        checkEntrySettleOrg(billObj, entryObj, validateResults, "bizorg", "entrysettleorg");
        checkProject(entryObj, billId, validateResults);

        // 税率id
        checkTaxRateId(billObj, entryObj, billId, validateResults);
        // 单价
        checkPrice(entryObj, billId, validateResults);
        // 含税单价/价税合计
        checkPriceAndTax(entryObj, billId, validateResults);
        // 可用供应商
        checkEnableSupplier(billObj, entryObj, "providersupplier", validateResults);
        checkEnableSupplier(billObj, entryObj, "invoicesupplier", validateResults);
        checkEnableSupplier(billObj, entryObj, "receivesupplier", validateResults);
        checkProviderLinkMan(billObj, entryObj, validateResults);
    }

    private void checkEnableSupplier(DynamicObject billObj, DynamicObject entryObj, String key, ValidateResultCollection validateResults) {

        // An empty entry supplier falls back to the head supplier. For example, with bizfunction
        // "1,2", provider and invoice fall back to the head supplier. With no receivingsupplierid,
        // receive gets nothing because "3" is absent.
        DynamicObject entrySupplier = entryObj.getDynamicObject(key);
        if (entrySupplier == null) {
            DynamicObject headSupplier = billObj.getDynamicObject("supplier");
            if (headSupplier == null) {
                return;
            }
            // contains is a substring test on the text of bizfunction, so any value holding the
            // digit matches.
            String bizFunction = headSupplier.get("bizfunction") == null ? "" : headSupplier.get("bizfunction").toString();
            if ("providersupplier".equals(key)) {
                entrySupplier = bizFunction.contains("1") ? headSupplier : null;
            }
            if ("invoicesupplier".equals(key)) {
                entrySupplier = headSupplier.getDynamicObject("invoicesupplierid");
                // An explicit invoice supplier on the head supplier wins; the head supplier itself
                // is used only when bizfunction contains "2".
                entrySupplier = entrySupplier == null ? bizFunction.contains("2") ? headSupplier : null : entrySupplier;
            }
            if ("receivesupplier".equals(key)) {
                entrySupplier = headSupplier.getDynamicObject("receivingsupplierid");
                entrySupplier = entrySupplier == null ? bizFunction.contains("3") ? headSupplier : null : entrySupplier;
            }
        }

        if (entrySupplier == null) {
            return;
        }
        DynamicObject org = billObj.getDynamicObject("org");
        // The supplier is validated against the suppliers returned for the head inventory org.
        Long orgId = (Long) org.getPkValue();
        Long supplierId = (Long) entrySupplier.getPkValue();
        List<Object> supplierIds = getSupplierMaps(orgId, supplierId);
        String billId = String.valueOf(billObj.getPkValue());
        // The helper's result is recorded as returned, whatever its outcome.
        ValidateResult validateResult = ImptValidateHelper.checkEnableSupplier(entrySupplier, key, supplierIds);
        validateResults.addValidateResult(billId, validateResult);
    }

    private void checkProviderLinkMan(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {

        // 供货供应商联系人
        DynamicObject providerLinkMan = entryObj.getDynamicObject("providerlinkman");
        if (providerLinkMan == null) {
            return;
        }
        Object linkManPk = providerLinkMan.getPkValue();
        // Contacts absent from the batch cache are skipped, as are entries without a provider
        // supplier.
        Map<Object, DynamicObject> linkManMap = getCacheProviderLinkMan();
        DynamicObject linkMan = linkManMap.get(linkManPk);
        if (linkMan == null) {
            return;
        }

        Object supplierId = linkMan.get("supplierid");
        // 供应商
        DynamicObject providerSupplier = entryObj.getDynamicObject("providersupplier");
        if (providerSupplier == null) {
            return;
        }
        Object providersupplierId = providerSupplier.getPkValue();
        // equals compares the contact's supplierid with the provider supplier pk, so both must be
        // the same type as well as the same value.
        if (!supplierId.equals(providersupplierId)) {
            ValidateResult valResultInfo = new ValidateResult();
            // 供应商联系人不是供货供应商中可用的联系人
            String errMsg = ResManager.loadKDString("供应商联系人不是供货供应商中可用的联系人",
                    "ImptValidateHelperCkProviderLinkMan",
                    "scmc-im-opplugin", new Object[0]);
            valResultInfo.setErrValResult(errMsg);
            String billId = String.valueOf(billObj.getPkValue());
            validateResults.addValidateResult(billId, valResultInfo);
        }
    }

    @Override
    protected void checkEntryText(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
        String billId = String.valueOf(billObj.getLong("id"));
        // 批号校验
        checkLotNumber(entryObj, billId, validateResults);

        // The provider address length check runs after the lot number check, under the same bill
        // id.
        checkProviderAddress(entryObj, billId, validateResults);
    }


    @Override
    protected void checkEntryNumeric(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
        String billId = String.valueOf(billObj.getLong("id"));

        checkQty(entryObj, billId, validateResults);
        // Discount and deductible rates are checked after quantity; each adds its own result.
        checkDiscountRate(billObj, entryObj, billId, validateResults);
        checkDeductibleRate(billObj, entryObj, billId, validateResults);
    }

    private void checkDeductibleRate(DynamicObject billObj, DynamicObject entryObj, String billId,
                                     ValidateResultCollection validateResults) {
        // 可抵扣率(%)
        BigDecimal deductibleRate = entryObj.getBigDecimal("deductiblerate");
        if (deductibleRate == null) {
            return;
        }

        //校验可抵扣率(%) 值范围
        if (deductibleRate.compareTo(BigDecimalConstants.ONEHUNDRED) > 0) {
            ValidateResult validateResult = new ValidateResult();
            String errMsg = ResManager.loadKDString("可抵扣率(%)不能大于100%",
                    "PurInImptValidator_0", "scmc-im-opplugin",
                    new Object[0]);
            validateResult.setErrValResult(errMsg);

            validateResults.addValidateResult(billId, validateResult);
        }
    }

    @Override
    protected void checkEntryDate(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
        String billId = String.valueOf(billObj.getLong("id"));
        // 生产日期/失效日期校验
        checkProduceDateAndExpiryDate(entryObj, billId, validateResults);
    }

    @Override
    protected ValidateResult checkAccOwner(boolean isInUpdate,
                                           DynamicObject org,
                                           DynamicObject entryObj,
                                           DynamicObject owner,
                                           String ownerType) {
        ValidateResult valResultInfo = new ValidateResult();
        // With no owner, an untouched result is returned and no error is set.
        if (owner == null) {
            return valResultInfo;
        }

        String ownerNum = owner.getString("number");
        Long ownerPk = (Long) owner.getPkValue();
        // 需求组织
        DynamicObject reqOrg = entryObj.getDynamicObject("entryreqorg");
        String reqOrgNum = reqOrg.getString("number");
        String orgNum = org.getString("number");

        // 核算主体
        Long accOrg = getPurOrgToSettleOrgMapping((Long) reqOrg.getPkValue());

        Long orgPk = (Long) org.getPkValue();
        // 复制一份，避免把本分录的核算主体写入缓存
        Set<Long> orgIds = new HashSet<>(getOrgToSettleOrgMap(orgPk));
        // Allowed owners are the inventory org's settlement orgs plus the demand org's. For
        // example, {10, 11} plus 12 accepts owner 12 and rejects 13.
        orgIds.add(accOrg);
        if (!orgIds.contains(ownerPk)) {
            String errMsg = String.format(ResManager.loadKDString(
                    "库存组织%1s和需求组织%2s下不存在编码为%3s的核算组织类型货主，请检查该货主数据。",
                    "ImptValidateHelperCkOwnerErr_0", "scmc-im-opplugin",
                    new Object[0]), orgNum, reqOrgNum, ownerNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * @description 需求组织校验
     * @param billObj         业务单据
     * @param entryObj        单据分录
     * @param validateResults 校验结果集合
     * @param purOrgKey
     * @param reqOrgKey
     * @return void
     **/
    private void checkEntryReqOrg(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults, String purOrgKey, String reqOrgKey) {

        DynamicObject reqOrg = entryObj.getDynamicObject(reqOrgKey);
        DynamicObject purOrg = billObj.getDynamicObject(purOrgKey);
        Object purOrgPk = purOrg.getPkValue();
        Map<Object, Object> purOrgToReqOrgs = getPurOrgToReqOrgMapping();
        if (reqOrg == null) {
            // The Boolean sits under the purchase org pk plus "_tag". For pk 100 the key is
            // "100_tag", while the id list is keyed by the pk itself.
            boolean hasReqOrg = (Boolean) purOrgToReqOrgs.get(purOrgPk + "_tag");
            // 有对应需求组织时取第一个，否则取采购组织
            if (hasReqOrg) {
                List<Long> reqOrgIds = (List<Long>) purOrgToReqOrgs.get(purOrgPk);
                // The first listed demand org is loaded through the bos-org cache and written onto
                // the entry.
                DynamicObject org = getBosOrgMap(reqOrgIds.get(0));
                entryObj.set(reqOrgKey, org);
                return;
            }
            // With no mapped demand org, the purchase org itself becomes the demand org. A
            // filled-in value is not validated, and no result is added.
            entryObj.set(reqOrgKey, purOrg);
            return;
        }

        // 数据校验
        String billId = String.valueOf(billObj.getPkValue());
        // An imported demand org is checked by the helper against the purchase-to-demand mapping.
        ValidateResult validateResult = ImptValidateHelper.checkEntryReqOrg(billObj, entryObj, purOrgToReqOrgs, purOrgKey, reqOrgKey);
        validateResults.addValidateResult(billId, validateResult);

    }

    /**
     * @description 校验供货地址
     * @param entryObj
     * @param billId
     * @param validateResults
     * @return void
     **/
    private void checkProviderAddress(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
        // 供货地址
        String address = entryObj.getString("provideraddress");
        // A null address is skipped; exactly 300 characters passes and 301 fails.
        if (address != null && address.length() > 300) {
            ValidateResult valResultInfo = new ValidateResult();
            // 供货地址不能超过300个字符
            String errMsg = ResManager.loadKDString("供货地址不能超过300个字符",
                    "PurInImptValidatorCkProviderAddress",
                    "scmc-im-opplugin", new Object[0]);
            valResultInfo.setErrValResult(errMsg);
            validateResults.addValidateResult(billId, valResultInfo);
        }
    }

    /**
     * @description 核算组织校验
     * @param billObj         业务单据
     * @param entryObj        单据分录
     * @param validateResults 校验结果集合
     * @return void
     **/
    private void checkEntrySettleOrg(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults, String purOrgKey, String settleOrgKey) {


        DynamicObject settleOrg = entryObj.getDynamicObject(settleOrgKey);
        DynamicObject purOrg = billObj.getDynamicObject(purOrgKey);
        Object purOrgPk = purOrg.getPkValue();
        // 导入时核算组织存在,则直接跳出
        if (settleOrg == null) {
            // The settlement org is derived from the purchase org's company through the cached
            // lookup.
            Long settleOrgPk = getPurOrgToSettleOrgMapping((Long) purOrgPk);
            // No company for the purchase org is an error and leaves the entry empty.
            if (settleOrgPk == null) {
                ValidateResult valResultInfo = new ValidateResult();
                String orgNum = purOrg.getString("number");
                String errMsg = String.format(ResManager.loadKDString("编码为%s的采购组织下不存在核算主体", "ImptValidateHelperCkEntrySettleOrgErr", "scmc-im-opplugin", new Object[0]), orgNum);
                valResultInfo.setErrValResult(errMsg);
                String billId = String.valueOf(billObj.getPkValue());
                validateResults.addValidateResult(billId, valResultInfo);
                return;
            }
            // The derived settlement org is loaded through the bos-org cache and written onto the
            // entry.
            entryObj.set(settleOrgKey, getBosOrgMap(settleOrgPk));
        }
    }
}
