/*
 * Converts and validates imported inventory bills in place: the constructor does all the work, and
 * callers then read the collected messages through getErrorMsg. First it scans every bill's
 * "billentry" rows once to cache material unit lists, measure units, auxiliary property numbers
 * and enabled auxiliary values. The per-entry checks read those caches, so the scan must finish
 * first. Each bill then gets bill-level defaults (gift discounts, entry partners), per-entry unit,
 * quantity, secondary-unit and auxiliary-property checks, and finally tax rate, deductible rate,
 * recalculation, amount limit and material cost steps chosen by its entity name. An error ends
 * only the current step, and all messages go into one list shared by all bills.
 */
package kd.scmc.im.validator.improt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.UnitConvertDirEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.algorithm.SimpleAlgorithmForBotp;
import kd.scmc.im.business.algorithm.TaxAlgorithmForBotp;
import kd.scmc.im.business.helper.AuxQtyAndUnitHelper;
import kd.scmc.im.business.helper.BillQtyAndUnitHelper;
import kd.scmc.im.business.helper.DefaultTaxRateHelper;
import kd.scmc.im.business.helper.FarmProductsHelper;
import kd.scmc.im.business.helper.InvoiceBizHelper;
import kd.scmc.im.business.helper.SetValueForBotpWBHelper;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.scmc.im.enums.PrecisionAccountEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.IMStringUtils;

/**
 * 单据导入转换
 */
public class BillTplImportHandle {

    /**
     * Messages from every bill and entry accumulate here without any bill or row reference; only
     * getErrorMsg exposes them, and only as a copy.
     */
    private List<String> errorMsg = new ArrayList<>();//错误列表

    /**
     * Keyed by master material id; each list holds, as strings, the ids of the enabled auxiliary
     * values loaded from bd_auxptyvalue, appended together when one material has several value
     * records.
     */
    private Map<Long, List<String>> materialAux = new HashMap<>(); // 物料与其相关附属属性关联值
    /**
     * Numbers of the bd_auxproperty records whose flexfield matched a key found in any imported
     * auxiliary property JSON; check4auxpty uses it to decide whether the filtered JSON is written
     * back.
     */
    private List<String> flexFieldlist = new ArrayList<>();// 物料中引用的附属属性编码
    /**
     * Null until cache2Auxpty runs; maps a master material id to the ids of the measure units that
     * material may use, and check2UnitAndQty rejects an entry unit not in its list.
     */
    private Map<Long, List<Long>> unitlist = null; // 物料id对应的计量单位
    /**
     * Measure units keyed by id, built by cacheUnit from the entry inventory units, master
     * auxiliary units and every unit in unitlist; default, base and auxiliary units below are all
     * looked up here, so a unit missing from this map reads as absent.
     */
    private Map<Object, DynamicObject> unitsMap = null;// 所有使用的计量单元信息

    /**
     * Key is "masterMaterialId_unitId_baseUnitId"; the value is a one-entry map from numerator to
     * denominator of the unit-to-base conversion. Only conversions with a non-zero numerator are
     * stored, so a missing one is queried again for each entry that needs it.
     */
    private Map<String, Map<Integer, Integer>> unitRateConv = new HashMap<>();

    /**
     * Holds secondary-unit rates as strings under keys built in getUnitRateConv; a zero rate is
     * stored too, as "0", so it is not fetched again.
     */
    private Map<String, String> rateCache = new HashMap<>(16);
    /**
     * Passed to DefaultTaxRateHelper for entries with no tax rate record and kept across all bills
     * of one import.
     */
    private Map<Long, BigDecimal> taxRateCache = new HashMap<>(16);

    /**
     * The given bills are changed in place; after construction only getErrorMsg remains to be
     * called.
     */
    public BillTplImportHandle(List<DynamicObject> datas) {
        initData(datas);
    }

    /**
     * Order matters: the caches from beforeHandleBills must exist before handleEntry runs, and
     * afterHandleEntries recalculates only after every entry of the bill has its units and
     * quantities set.
     */
    private void initData(List<DynamicObject> datas) {
        //  把所有的物料id转换成list,查询对应的计量单位
        beforeHandleBills(datas);
        for (DynamicObject data : datas) {

            DynamicObjectCollection entryList = data.getDynamicObjectCollection("billentry");
            //单据类型
            String formId = data.getDynamicObjectType().getName();
            //单据分录前处理
            beforeHandleEntries(data, entryList, formId);

            // Each entry runs unit and quantity, then secondary unit, then auxiliary property
            // checks; the secondary-unit step reads the baseunit and baseqty that the first step
            // sets.
            entryList.forEach(entry -> {
                //校验每一行分录
                handleEntry(formId, entry);
            });
            //单据分录后处理
            afterHandleEntries(data, entryList, formId);
        }
        //所有单据后处理
        afterHandleBills(datas);
    }

    /**
     * 处理所有单据之前的操作
     */
    protected void beforeHandleBills(List<DynamicObject> datas) {
        // Runs once for the whole list, so units and auxiliary data for all bills come from a few
        // batched queries rather than one per entry.
        cache2Auxpty(datas);
    }

    /**
     * 处理单据分录之前的操作
     */
    protected void beforeHandleEntries(DynamicObject data, DynamicObjectCollection entryList, String formId) {
        //农副产品计算扣除率
        FarmProductsHelper.setDeductibleRate(data);

        // Only im_purinbill, im_purreceivebill, im_saloutbill and im_ospurinbill get the gift
        // discount and entry partner defaults below; the farm-product step above runs for every
        // bill.
        if (!"im_purinbill".equals(formId) && !"im_purreceivebill".equals(formId) && !"im_saloutbill".equals(formId)
                && !"im_ospurinbill".equals(formId)) {
            return;
        }

        // im_saloutbill takes its partner from the header customer, the other three from the
        // header supplier.
        Object headSupOrCustomer = null;
        if ("im_saloutbill".equals(formId)) {
            headSupOrCustomer = data.get("customer");
        } else {
            headSupOrCustomer = data.get("supplier");
        }
        for (DynamicObject entry : entryList) {
            //赠品
            setByIsPresent(data, entry);
            //按业务功能默认设置分录的供应商或客户
            if (headSupOrCustomer != null) {
                // Skipped when the header partner is empty, so entry partner fields then stay as
                // imported.
                setSupplierOrCustomer(formId, entry, (DynamicObject) headSupOrCustomer);
            }
        }
    }


    /**
     * 单据体循环处理
     */
    protected void handleEntry(String formId, DynamicObject entry) {

        //校验基本单位和数量
        check2UnitAndQty(entry, formId);
        //校验辅助单位
        checkByUnit2nd(entry);

        //检验辅助属性
        check4auxpty(entry);
    }

    /**
     * 设置默认业务功能的供应商或者客户
     *
     * @param formId                前端标识
     * @param entry                 单据分录
     * @param headSupOrCustomerPara 单据头供应商或者客户
     */
    private void setSupplierOrCustomer(String formId, DynamicObject entry, DynamicObject headSupOrCustomerPara) {
        // The business function value is matched by substring against the codes "1", "2" and "3";
        // without it no entry partner field is filled.
        Object bizFunction = headSupOrCustomerPara.get("bizfunction");
        if (bizFunction == null) {
            return;
        }
        String bizFunctionStr = bizFunction.toString();
        //分录字段，包含字段在业务功能中的标识和设置字段
        Map<String, String[]> fieldFunctionMap = new HashMap<>(8);
        if ("im_saloutbill".equals(formId)) {
            // Each array holds the business function code at index 0 and, at index 1, the header
            // partner's field that may name another partner for that role.
            fieldFunctionMap.put("reccustomer", new String[]{"1", "delivercustomerid"});
            fieldFunctionMap.put("settlecustomer", new String[]{"2", "invoicecustomerid"});
            fieldFunctionMap.put("payingcustomer", new String[]{"3", "paymentcustomerid"});
        } else {
            fieldFunctionMap.put("providersupplier", new String[]{"1", "deliversupplierid"});
            fieldFunctionMap.put("invoicesupplier", new String[]{"2", "invoicesupplierid"});
            fieldFunctionMap.put("receivesupplier", new String[]{"3", "receivingsupplierid"});
        }
        Object importValue;
        for (Map.Entry<String, String[]> functionEntry : fieldFunctionMap.entrySet()) {
            String fieldKey = functionEntry.getKey();
            String[] value = functionEntry.getValue();
            //导入字段
            importValue = entry.get(fieldKey);

            // Only blank entry fields are filled; a value supplied by the import is never
            // replaced.
            if (importValue == null) {
                // For providersupplier and reccustomer the header partner itself is used when its
                // function contains "1", otherwise null; the index-1 field is not consulted.
                if ("providersupplier".equals(fieldKey) || "reccustomer".equals(fieldKey)) {
                    importValue = bizFunctionStr.contains(value[0]) ? headSupOrCustomerPara : null;
                } else {
                    Object tabValue = headSupOrCustomerPara.get(value[1]);
                    // The other two prefer the partner named on the header partner, e.g. its
                    // invoicecustomerid for settlecustomer; if that is empty they fall back to the
                    // header partner when its function contains "2" or "3" respectively, else
                    // null.
                    importValue = tabValue == null ? (bizFunctionStr.contains(value[0])) ? headSupOrCustomerPara : null : tabValue;
                }
                // The result is written even when it is null.
                entry.set(fieldKey, importValue);
            }
        }
    }

    /**
     * 根据是否赠品设置折扣
     *
     * @param data  单据
     * @param entry 分录
     */
    private void setByIsPresent(DynamicObject data, DynamicObject entry) {
        Object isPresent = entry.get("ispresent");
        // Only lines flagged as gifts are changed; a null flag counts as not a gift.
        if (isPresent == null || !((Boolean) isPresent)) {
            return;
        }

        // The header istax flag picks priceandtax or price; with no flag the line is left
        // untouched.
        Object isTax = data.get("istax");
        if (isTax == null) {
            return;
        }
        Object price = entry.get((Boolean) isTax ? "priceandtax" : "price");
        // A gift with a non-zero price gets the DISRATE type at rate Constants.ONE_HUNDRED; a zero
        // or missing price gets the NULL type and rate Constants.ZERO.
        if (price != null && BigDecimal.ZERO.compareTo((BigDecimal) price) != 0) {
            entry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
            entry.set("discountrate", Constants.ONE_HUNDRED);
        } else {
            entry.set("discounttype", DiscountTypeEnum.NULL.getValue());
            entry.set("discountrate", Constants.ZERO);
        }
    }


    /**
     * 分录处理完之后的操作
     */
    protected void afterHandleEntries(DynamicObject data, DynamicObjectCollection entryList, String formId) {
        // Bill-specific import defaults for im_purinbill and im_saloutbill run before tax rates
        // and amounts are recalculated.
        if ("im_purinbill".equals(formId)) {
            SetValueForBotpWBHelper.purInSetValueByImport(data);
        } else if ("im_saloutbill".equals(formId)) {
            SetValueForBotpWBHelper.salOutSetValueByImport(data);
        }

        //重计算税率
        reCalTaxRate(formId, data, entryList);
        // Must follow reCalTaxRate, because the deductible rate may be copied from the tax rate
        // set there.
        setDeductibleRate(data, entryList);
        //重计算数据
        calByQty(formId, data);

        // 检验金额大小是否合理
        checkAmount(formId, data);

        //直接销售出库单计算材料成本
        calMaterialCost(formId, data);
    }

    /**
     * 全部单据处理完的操作
     */
    protected void afterHandleBills(List<DynamicObject> datas) {

    }

    /**
     * 设置扣除率
     */
    private void setDeductibleRate(DynamicObject data, DynamicObjectCollection entryList) {
        // Only bills InvoiceBizHelper recognises as purchase-in types get deductible rates; others
        // keep what they have.
        boolean purInBillType = InvoiceBizHelper.isPurInBillType(data);
        if (purInBillType) {
            // With no invoice business type, the deductible rates are left as imported.
            DynamicObject invoiceBiz = data.getDynamicObject("invoicebiztype");
            if (invoiceBiz == null) {
                return;
            }
            //发票业务分类编码
            String invoiceBizNum = invoiceBiz.getString("number");
            for (DynamicObject entry : entryList) {
                //纳税人分类编码
                String taxPayerType = entry.getString("taxpayertype");
                // The deductible rate equals the entry tax rate only for these two business type
                // numbers with taxpayer type "1"; every other entry gets zero.
                if (("SP00002_S".equals(invoiceBizNum) || "SP00004_S".equals(invoiceBizNum))
                        && "1".equals(taxPayerType)) {
                    Object taxRate = entry.get("taxrate");
                    entry.set("deductiblerate", taxRate);
                } else {
                    entry.set("deductiblerate", BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * For im_saloutbill the default tax rate comes from the customer, for the three purchase bills
     * from the supplier; any other type keeps its imported rates. The empty branch only keeps
     * hasTaxRateBill true for those three.
     */
    private void reCalTaxRate(String formId, DynamicObject data, DynamicObjectCollection entryList) {
        boolean hasTaxRateBill = true;
        String supOrCusKey = "supplier";
        if ("im_saloutbill".equals(formId)) {
            supOrCusKey = "customer";
        } else if ("im_purreceivebill".equals(formId)
                || "im_purinbill".equals(formId)
                || "im_ospurinbill".equals(formId)) {
        } else {
            hasTaxRateBill = false;
        }

        if (!hasTaxRateBill) {
            return;
        }
        for (DynamicObject entry : entryList) {
            // A chosen tax rate record wins and its numeric rate overwrites taxrate; otherwise
            // DefaultTaxRateHelper fills a default using the partner key and the shared cache.
            DynamicObject taxRateId = entry.getDynamicObject("taxrateid");
            if (taxRateId == null) {
                //获取默认税率
                DefaultTaxRateHelper.setTaxRate(data, supOrCusKey, entry, taxRateCache);
            } else {
                entry.set("taxrate", taxRateId.getBigDecimal("taxrate"));
            }
        }
    }

    /**
     * 直接销售出库单计算材料成本
     */
    private void calMaterialCost(String formId, DynamicObject data) {

        // Only im_saloutbill bills with isinitbill set get a material cost; for others the field
        // stays as imported.
        if (!"im_saloutbill".equals(formId)) {
            return;
        }

        // 是否初始化单据
        boolean isInitBill = data.getBoolean("isinitbill");
        if (!isInitBill) {
            return;
        }

        // 单据分录
        DynamicObjectCollection entryList = data.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : entryList) {
            // 单位材料成本
            BigDecimal baseMCost = entry.getBigDecimal("unitmaterialcost");
            // 数量
            BigDecimal qty = entry.getBigDecimal("qty");

            // 精度
            int pricePrecision = getPrecision(data, "currency", "amtprecision");

            // A missing unit cost counts as zero, so materialcost becomes zero.
            baseMCost = baseMCost == null ? BigDecimal.ZERO : baseMCost;

            // Example: unit cost 2.345 and qty 3 with currency amtprecision 2 gives 7.035, rounded
            // half up to 7.04.
            entry.set("materialcost",
                    baseMCost.multiply(qty).setScale(pricePrecision, RoundingMode.HALF_UP));

        }

    }

    /**
     * 根据货币获取精度
     */
    private int getPrecision(DynamicObject data, String currencyf, String pref) {
        // Two decimals are used when the bill has no currency.
        int precision = 2;
        DynamicObject currency = data.getDynamicObject(currencyf);
        if (currency != null) {
            precision = currency.getInt(pref);
        }
        return precision;
    }

    /**
     * 校验金额范围
     *
     * @param formId 单据类型
     * @param data   子单据
     */
    private void checkAmount(String formId, DynamicObject data) {

        // 产品入库单
        if ("im_productinbill".equals(formId)) {
            // Only im_productinbill amounts are checked; the loop stops at the first amount over
            // the limit, so at most one message is added per bill.
            DynamicObjectCollection entryList = data.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entryList) {
                BigDecimal amount = entry.getBigDecimal("amount");
                boolean flag = checkBigDecimal(amount);
                if (!flag) {
                    return;
                }
            }
        }
    }

    /**
     * Records the max-amount error and returns false only when the amount is above
     * BigDecimalConstants.MAX_BIGDECIMAL_VALUE; an equal amount passes.
     */
    private boolean checkBigDecimal(BigDecimal amount) {
        // 校验金额范围
        if (amount.compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0) {
            errorMsg.add(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MAX_AMOUNT()));
            return false;
        }
        return true;
    }

    /**
     * Chooses the recalculation by bill type: TaxAlgorithmForBotp for the four partner bills,
     * SimpleAlgorithmForBotp for the listed other bills, the same with "settlescurrency" for the
     * three transfer types, and reCalInitFields with "currency" for im_initbill; any other type is
     * not recalculated.
     */
    private void calByQty(String formId, DynamicObject data) {
        switch (formId) {
            case "im_saloutbill":
            case "im_purinbill":
            case "im_ospurinbill":
            case "im_purreceivebill":
                TaxAlgorithmForBotp algo = new TaxAlgorithmForBotp(data);
                algo.reCalFields();
                break;
            case "im_otherinbill":
            case "im_otheroutbill":
            case "im_productinbill":
            case "im_materialreqoutbill":
            case "im_osmaterialreqoutbill":
                SimpleAlgorithmForBotp simpleAlgo = new SimpleAlgorithmForBotp(data);
                simpleAlgo.reCalFields();
                break;
            case "im_transdirbill":
            case "im_transinbill":
            case "im_transoutbill":
                SimpleAlgorithmForBotp transAlgo = new SimpleAlgorithmForBotp(data, "settlescurrency");
                transAlgo.reCalFields();
                break;
            case "im_initbill":
                SimpleAlgorithmForBotp initBillAlgo = new SimpleAlgorithmForBotp(data, "currency");
                initBillAlgo.reCalInitFields();
                break;
            default:
        }
    }

    /**
     * Gathers, over all entries of all bills, master material ids, inventory and auxiliary unit
     * ids and imported auxiliary property keys, then fills unitlist, unitsMap, flexFieldlist and
     * materialAux with batched loads. Entries without a material or master contribute nothing.
     */
    private void cache2Auxpty(List<DynamicObject> datas) {
        List<String> auxList = null;

        Set<Long> masterIdSet = new HashSet<>();
        Set<String> keySet = new HashSet<>();

        List<Long> materialIds = new ArrayList<>();

        Set<Long> invUnitIds = new HashSet<>(16);
        DynamicObject materialDym;
        DynamicObject material;

        for (DynamicObject data : datas) {
            DynamicObjectCollection entryList = data.getDynamicObjectCollection("billentry");
            // 1. 遍历单据，收集物料信息(物料id，物料Auxpty,物料对应的计量单位)
            for (DynamicObject entry : entryList) {
                materialDym = entry.getDynamicObject("material");
                if (materialDym == null) {
                    continue;
                }
                material = materialDym.getDynamicObject("masterid");
                if (material == null) {
                    continue;
                }
                // The inventory unit comes from the entry material and the auxiliary unit from its
                // master; both later serve as defaults for the entry unit and unit2nd.
                invUnitIds.add(materialDym.getLong("inventoryunit_id"));
                invUnitIds.add(material.getLong("auxptyunit_id"));
            }

            // Collected per bill into the same sets, so each id and key is queried once for the
            // whole import.
            addMaterialIds(masterIdSet, keySet, materialIds, entryList);
        }

        // 2. 查询物料的计量单位，返回的值为物料关联的单位列表
        unitlist = AuxQtyAndUnitHelper.getAssistMUListResult(materialIds, "1");
        // Must follow the unitlist assignment, since cacheUnit adds every unit in unitlist to the
        // ids it loads.
        unitsMap = cacheUnit(invUnitIds);


        // The keys of the imported auxiliary property JSON select auxiliary property records by
        // flexfield.
        QFilter flexQfilter = new QFilter("flexfield", QCP.in, keySet);
        // 3. 根据物料中的附属属性查询具体附属属性编码
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_auxproperty", "number", new QFilter[]{flexQfilter});
        Arrays.asList(load).forEach(auxProperty -> {
            flexFieldlist.add(auxProperty.getString("number"));
        });

        // The value query is skipped when no entry carried an auxiliary property.
        if (masterIdSet.size() > 0) {
            // 4. 查询物料相关附属属性的值(物料id以及附属属性列表)
            DynamicObject[] auxptyV = BusinessDataServiceHelper.load("bd_auxptyvalue", "entryentity.auxptyvalueid,material",
                    new QFilter[]{
                            new QFilter("material", QCP.in, masterIdSet), new QFilter("entryentity.isenable", QCP.equals, true)});

            // Only enabled value lines are loaded; several records for one material are appended
            // to the same list.
            for (DynamicObject aux : auxptyV) {
                DynamicObjectCollection col = aux.getDynamicObjectCollection("entryentity");
                Long materialId = aux.getLong("material.id");
                List<String> auxListValue = materialAux.get(materialId);
                auxList = auxListValue != null ? auxListValue : new ArrayList<>();

                for (DynamicObject colEntry : col) {
                    auxList.add(colEntry.getString("auxptyvalueid"));
                }
                materialAux.put(materialId, auxList);
            }
        }
    }

    /**
     * Returns an empty map when unitlist is null or empty, and then the inventory and auxiliary
     * unit ids already in unitIdSet are not loaded either. The passed set is extended in place.
     */
    private Map<Object, DynamicObject> cacheUnit(Set<Long> unitIdSet) {
        if (unitlist == null || unitlist.isEmpty()) {
            return new HashMap<>(16);
        }
        for (List<Long> unitIds : unitlist.values()) {
            unitIdSet.addAll(unitIds);
        }
        if (unitIdSet.isEmpty()) {
            return new HashMap<>(16);
        }
        // Units come back keyed by primary key, matching the Long lookups elsewhere.
        return BusinessDataServiceHelper.loadFromCache(unitIdSet.toArray(), "bd_measureunits");
    }

    /**
     * Appends each new master material id to materialIds once, keeping first-seen order; for
     * entries with an auxiliary property it adds the JSON keys to keySet and the master id to
     * masterIdSet.
     */
    private void addMaterialIds(Set<Long> masterIdSet, Set<String> keySet, List<Long> materialIds,
                                DynamicObjectCollection entryList) {

        if (entryList == null) {
            return;
        }

        for (DynamicObject entry : entryList) {
            DynamicObject materialDym = entry.getDynamicObject("material");
            if (materialDym == null || materialDym.getDynamicObject("masterid") == null) {
                continue;
            }

            // 物料id
            long materialId = (Long) (materialDym.getDynamicObject("masterid").getPkValue());

            if (!materialIds.contains(materialId)) {
                materialIds.add(materialId);
            }

            // 物料中关联的附属属性字符串
            DynamicObject auxpty = entry.getDynamicObject("auxpty");
            if (auxpty == null) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, String> jsonMap = (Map<String, String>) SerializationUtils
                    .fromJsonString(auxpty.getString("value"), Map.class);
            keySet.addAll(jsonMap.keySet());
            // Materials whose values are already in materialAux are not queried again.
            if (!materialAux.containsKey(materialId)) {
                masterIdSet.add(materialDym.getLong("masterid.id"));
            }
        }
    }

    /**
     * 校验基本单位和数量
     */
    public final void check2UnitAndQty(DynamicObject entry, String formId) {
        // Zero is written to materialmasterid when the entry material has no master.
        Long masterMaterialId = 0L;
        DynamicObject unit;
        DynamicObject materialDym = entry.getDynamicObject("material");
        if (materialDym == null) {
            return;
        }

        // 单位
        unit = entry.getDynamicObject("unit");
        // A missing entry unit defaults to the material's inventory unit from unitsMap, which
        // stays null when that unit was not loaded.
        if (unit == null) {
            Long unitId = materialDym.getLong("inventoryunit_id");
            unit = unitsMap.get(unitId);
            entry.set("unit", unit);
        }
        DynamicObject masterMaterial = materialDym.getDynamicObject("masterid");
        DynamicObject baseUnit = null;
        if (masterMaterial != null) {
            masterMaterialId = (Long) (masterMaterial.getPkValue());
            baseUnit = unitsMap.get((masterMaterial.getLong("baseunit_id")));
        }
        // Set before the base-unit check, so it is filled even for entries that then fail.
        entry.set("materialmasterid", masterMaterialId);
        // Without a base unit the entry keeps its imported baseunit and no base quantity is
        // computed.
        if (baseUnit == null) {
            errorMsg.add(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_BASEUNIT()));
            return;
        }

        // 基本单位
        entry.set("baseunit", baseUnit);
        List<Long> unitIds = unitlist.get(masterMaterialId);
        // The entry unit must be one of the master material's units from unitlist; otherwise an
        // error naming the material is added and qty is left unscaled.
        if (unitIds == null || !unitIds.contains(unit.getLong("id"))) {
            errorMsg.add(IMStringUtils.append(
                    ResManager.loadKDString("物料", "BillTplImportHandle_0", "scmc-im-opplugin", new Object[0]),
                    materialDym.getString("masterid.name"),
                    ResManager.loadKDString("对应的计量单位不存在", "BillTplImportHandle_1", "scmc-im-opplugin", new Object[0])));
            return;
        }

        int precision = unit.getInt("precision");
        int basePrecision = baseUnit.getInt("precision");
        String precisionaccountStr = unit.getString("precisionaccount");
        String basePrecisionaccountStr = baseUnit.getString("precisionaccount");
        int precisionaccount = 4;
        int basePrecisionaccount = 4;
        // A blank rounding code falls back to 4, which as a legacy BigDecimal rounding int is
        // ROUND_HALF_UP.
        if (StringUtils.isEmpty(precisionaccountStr)) {
            precisionaccount = 4;
        } else {
            precisionaccount = Integer.parseInt(precisionaccountStr);
        }
        if (StringUtils.isEmpty(basePrecisionaccountStr)) {
            basePrecisionaccount = 4;
        } else {
            basePrecisionaccount = Integer.parseInt(basePrecisionaccountStr);
        }

        // 数量
        BigDecimal qty = entry.getBigDecimal("qty");
        // setScale with an int mode uses the legacy BigDecimal rounding constants; e.g. qty 1.2345
        // with precision 2 and mode 4 becomes 1.23.
        qty = qty.setScale(precision, precisionaccount);
        entry.set("qty", qty);

        // One key per material, entry unit and base unit, so one conversion query serves every
        // entry with the same combination.
        String key = masterMaterial.getPkValue() + "_" + unit.getPkValue() + "_" + baseUnit.getPkValue();
        if (!unitRateConv.containsKey(key)) {
            DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) masterMaterial.getPkValue(),
                    (Long) unit.getPkValue(), (Long) baseUnit.getPkValue());
            // A conversion with numerator zero is treated as missing and not cached.
            if (muConv != null && muConv.getInt("numerator") != 0) {
                unitRateConv.put(key, Collections.singletonMap(muConv.getInt("numerator"), muConv.getInt("denominator")));
            }
        }
        Map<Integer, Integer> rateMap = unitRateConv.get(key);
        // With no usable conversion an error is recorded and baseqty stays as imported.
        if (rateMap == null) {
            errorMsg.add(ResManager.loadKDString("获取引入计量单位的换算率出错,请检查或者维护此计量单位后重新引入",
                    "BillTplImportHandle_2", "scmc-im-opplugin", new Object[0]));
            return;
        }
        Map.Entry<Integer, Integer> rateEntry = rateMap.entrySet().iterator().next();

        // baseqty = qty × numerator ÷ denominator at the base unit precision; e.g. qty 2.5 with
        // numerator 1000, denominator 1 and base precision 0 gives 2500.
        BigDecimal baseQty = qty.multiply(new BigDecimal(rateEntry.getKey()))
                .divide(new BigDecimal(rateEntry.getValue()), basePrecision, PrecisionAccountEnum.getEnumByVal(basePrecisionaccount));

        // 基本数量
        entry.set("baseqty", baseQty);
        // updateYearQty does nothing in this class; it receives the same conversion pair as
        // BigDecimals.
        updateYearQty(entry, Collections.singletonMap(
                (new BigDecimal(rateEntry.getKey())),
                (new BigDecimal(rateEntry.getValue()))),
                "baseqty");

        //产品入库单、采购入库单反算辅助数量
        if ("im_productinbill".equals(formId)
                || "im_purinbill".equals(formId)) {
            // Only im_productinbill and im_purinbill derive the secondary quantity from the new
            // base quantity here.
            updateQtyUnit2nd(entry);
        }
    }

    /**
     * Fills unit2nd from the master's auxiliary unit when empty and, depending on unitconvertdir,
     * recomputes qtyunit2nd as baseqty divided by the auxiliary-to-base rate.
     */
    private void updateQtyUnit2nd(DynamicObject entryObj) {
        DynamicObject materialInvInfo = entryObj.getDynamicObject("material");
        if (materialInvInfo == null) {
            return;
        }
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        if (material == null) {
            return;
        }
        //是否使用辅助单位
        DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
        // A master with no auxiliary unit leaves the entry's secondary fields unchanged.
        if (auxptyUnit == null) {
            return;
        }
        //辅助计量单位转换方向
        String unitConvertDir = material.getString("unitconvertdir");
        //计价单位转辅助单位标识
        boolean isUnitToU2nd = UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir);
        //基础单位和辅助单位共同控制标识
        boolean isUnitAndU2nd = UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
        //基本单位
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        //基本数量
        BigDecimal baseQty = entryObj.getBigDecimal("baseqty");
        //单据辅助单位
        DynamicObject billUnit2nd = entryObj.getDynamicObject("unit2nd");
        // An empty unit2nd takes the master's auxiliary unit from unitsMap.
        if (billUnit2nd == null) {
            billUnit2nd = unitsMap.get((material.getLong("auxptyunit_id")));
            entryObj.set("unit2nd", billUnit2nd);
        }
        //辅助数量
        BigDecimal qtyUnit2nd = entryObj.getBigDecimal("qtyunit2nd");
        if (baseUnit == null || billUnit2nd == null) {
            //基本单位或单据辅助单位为空时
            return;
        }
        boolean qtyUnit2ndIsZero = BigDecimal.ZERO.compareTo(qtyUnit2nd) == 0;
        // With UINV_U2ND the secondary quantity is derived only when the import gave zero; with
        // UINVANDU2ND it is always derived, replacing the imported value. A zero or missing
        // baseqty leaves it unchanged.
        if ((isUnitToU2nd && qtyUnit2ndIsZero) || isUnitAndU2nd) {
            //计价单位转辅助单位且辅助数量为零
            //基础单位和辅助单位共同控制
            //反算辅助数量
            if (baseQty != null && baseQty.compareTo(BigDecimal.ZERO) != 0) {
                //获取基本和辅助单位换算率
                BigDecimal unit2ndRate = getUnitRateConv((Long) material.getPkValue(), (Long) billUnit2nd.getPkValue(), (Long) baseUnit.getPkValue(), rateCache);
                // Zero also covers null ids and a missing conversion, since getUnitRateConv
                // returns zero for both.
                if (unit2ndRate == null || BigDecimal.ZERO.compareTo(unit2ndRate) == 0) {
                    //转换率为空或者为0时直接返回,不进行辅助数量的计算
                    return;
                }
                // Widens the rate to ten decimals, e.g. 12 becomes 12.0000000000, before dividing.
                unit2ndRate = unit2ndRate.setScale(10);
                // E.g. baseqty 36 and rate 12 give qtyunit2nd 3, scaled to the auxiliary unit
                // precision and rounded by its precisionaccount.
                BigDecimal qtyUnit2ndResult = baseQty.divide(unit2ndRate, billUnit2nd.getInt("precision"), PrecisionAccountEnum.getEnumByVal(billUnit2nd.getInt("precisionaccount")));
                entryObj.set("qtyunit2nd", qtyUnit2ndResult);
            }
        }
    }

    /**
     * Returns the material's rate between the two units, or zero when any id is null or no rate
     * exists. Results, zero included, are cached as strings in the passed map under a key of
     * material and both unit ids; null ids return zero without caching.
     */
    private static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId,
                                              Map<String, String> cacheMap) {
        if (materialId == null || srcUnitId == null || desUnitId == null) {
            return BigDecimal.ZERO;
        }
        StringBuilder cacheKeySb = new StringBuilder("unitRateCache_").append("_").append(materialId).append("_")
                .append(srcUnitId).append("_").append(desUnitId);
        String cacheKey = cacheKeySb.toString();

        String rateCache = cacheMap.get(cacheKey);
        // Any non-blank string counts as cached, so a stored "0" is returned without another
        // query.
        if (StringUtils.isNotBlank(rateCache)) {
            return new BigDecimal(rateCache);
        }

        BigDecimal unitRate = BillQtyAndUnitHelper.getUnitRateConv(materialId, srcUnitId, desUnitId);
        unitRate = unitRate == null ? BigDecimal.ZERO : unitRate;
        cacheMap.put(cacheKey, unitRate.toString());

        return unitRate;
    }


    public List<String> getErrorMsg() {
        // A copy, so callers cannot change the list the checks append to.
        return new ArrayList<>(errorMsg);
    }


    /**
     * Called after unit and quantity updates and does nothing here. rateMap is a one-entry map
     * (numerator to denominator, or baseqty to qtyunit2nd) or null when no secondary unit applies;
     * key names the field just changed.
     */
    public void updateYearQty(DynamicObject entry, Map<BigDecimal, BigDecimal> rateMap, String key) {

    }

    /**
     * 校验辅助单位
     */
    public final void checkByUnit2nd(DynamicObject entry) {
        Boolean isUseUnit2nd = null;

        // 物料
        DynamicObject materialInvInfo = entry.getDynamicObject("material");
        if (materialInvInfo == null) {
            return;
        }

        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        if (material == null) {
            return;
        }
        // 获取使用辅助单位
        DynamicObject auxptyUnit = unitsMap.get((material.getLong("auxptyunit_id")));
        isUseUnit2nd = auxptyUnit != null;

        // 更新辅助单位字段
        if (isUseUnit2nd) {
            // 辅助单位
            entry.set("unit2nd", auxptyUnit);
            // unit2nd is replaced by the material's auxiliary unit here, even if the import or
            // updateQtyUnit2nd set another.
            update2Rate(entry, material);
        } else {
            // Without an auxiliary unit the secondary quantity is zeroed and the secondary unit
            // cleared.
            entry.set("qtyunit2nd", BigDecimal.ZERO);
            entry.set("unit2nd", null);
            updateYearQty(entry, null, "unit2nd");
        }

    }

    /**
     * Passes the entry's base and secondary quantities to updateYearQty when unit2nd is set, or
     * null when it is not; with no base unit it returns without calling the hook.
     */
    public void update2Rate(DynamicObject entry, DynamicObject materialDym) {
        // 基本单位
        DynamicObject baseunit = entry.getDynamicObject("baseunit");
        BigDecimal baseQty = entry.getBigDecimal("baseqty");
        if (baseunit == null) {
            return;
        }
        DynamicObject unit2nd = entry.getDynamicObject("unit2nd");
        if (unit2nd != null) {
            // 辅助数量
            BigDecimal qtyunit2nd = entry.getBigDecimal("qtyunit2nd");
            BigDecimal conv = Constants.ZERO;
            if (qtyunit2nd != null && qtyunit2nd.compareTo(BigDecimal.ZERO) != 0) {
                // Base quantity per secondary unit, e.g. 36 over 3 gives 12.0000000000; a zero or
                // missing secondary quantity leaves it zero, and zero then becomes null.
                conv = baseQty.divide(qtyunit2nd, 10, RoundingMode.HALF_UP);
            }
            if (conv.compareTo(Constants.ZERO) == 0) {
                conv = null;
            }
            updateYearQty(entry,Collections.singletonMap(baseQty, qtyunit2nd), "unit2nd");
        } else {
            updateYearQty(entry,null, "unit2nd");
        }
    }

    /**
     * Filters the imported auxiliary property JSON down to keys whose value is an enabled value id
     * of the master material, plus the first key that is a known auxiliary property number, and
     * writes that back. If no key matches flexFieldlist the stored JSON stays as imported. Entries
     * without material or auxiliary property are skipped.
     */
    public final void check4auxpty(DynamicObject entry) {
        // 物料
        DynamicObject materialDym = entry.getDynamicObject("material");
        DynamicObject auxpty = entry.getDynamicObject("auxpty");

        if (materialDym == null || auxpty == null) {
            return;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> jsonMap = (Map<String, Object>) SerializationUtils
                .fromJsonString(auxpty.getString("value"), Map.class);

        // 有效的辅助属性
        Map<String, Object> auxResult = new HashMap<>();
        Long masterId = materialDym.getLong("masterid.id");
        String masterNum = materialDym.getString("masterid.number");
        List<String> auxList = materialAux.get(masterId);
        // A material with no loaded values yields an empty list, so no value passes the first
        // filter.
        auxList = auxList == null ? new ArrayList<>() : auxList;

        // A master that does not use auxiliary properties gets an error naming its number, and its
        // JSON is not changed.
        if (!materialDym.getBoolean("masterid.isuseauxpty")) {
            errorMsg.add(IMStringUtils.append(
                    ResManager.loadKDString("物料", "BillTplImportHandle_0", "scmc-im-opplugin", new Object[0]),
                    masterNum,
                    ResManager.loadKDString("未启用辅助属性,请检查后重新引入", "BillTplImportHandle_3", "scmc-im-opplugin", new Object[0])));
            return;
        }

        // 验证输入的辅助属性是否有效,有效的辅助属性放入auxResult中
        for (Map.Entry<String, Object> next : jsonMap.entrySet()) {
            // Values are compared as strings with the stored value ids; a key is kept when its
            // value equals any of them.
            String auxId = next.getValue().toString();
            for (String aux : auxList) {
                if (aux.equals(auxId)) {
                    auxResult.put(next.getKey(), next.getValue());
                }
            }
        }

        // 将附属属性编码保存到auxResult中
        Set<Map.Entry<String, Object>> jsonEntries = jsonMap.entrySet();
        for (Map.Entry<String, Object> jsonEntry : jsonEntries) {
            String flexField = jsonEntry.getKey();
            // The first matching key in the map's iteration order is added and triggers the write;
            // later keys are not examined, so only one key is kept by this path.
            if (flexFieldlist.contains(flexField)) {
                auxResult.put(flexField, jsonEntry.getValue());
                String result = SerializationUtils.toJsonString(auxResult);
                auxpty.set("value", result);
                break;
            }
        }
    }

    /**
     * 校验批号
     */
    public void check4Lot(DynamicObject entry) {
        // Entries without a material keep their lot number.
        DynamicObject materialInvInfo = entry.getDynamicObject("material");
        if (materialInvInfo == null) {
            return;
        }

        // lotnumber is cleared to an empty string when the inventory material does not have
        // enablelot set.
        if (!materialInvInfo.getBoolean("enablelot")) {
            entry.set("lotnumber", "");
        }
    }

}
