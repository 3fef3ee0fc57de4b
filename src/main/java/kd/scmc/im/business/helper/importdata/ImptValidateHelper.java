/*
 * Static import-time validation rules for inventory bill headers and entries. Each check reads
 * fields from a bill or entry DynamicObject and compares them against sets, lists or maps the
 * caller has already loaded. It returns a ValidateResult that is freshly constructed when the rule
 * passes, or one carrying a localized message built by error() when it fails. A few checks also
 * write back to the entry: the lot and shelf-life checks clear fields for materials without that
 * management, the shelf-life check fills in a missing date, and the tax-rate check copies the rate
 * percentage.
 */
package kd.scmc.im.business.helper.importdata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;

import kd.bd.sbd.enums.CalDirectionEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scmc.im.business.pojo.ValidateResult;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.enums.EnableStatusEnum;
import kd.scmc.im.helper.ShelfLifeDateUtil;

/**
 * 引入数据校验规则：每个校验返回一个结果，通过时为新建的结果
 */
public class ImptValidateHelper {

    /**
     * System type passed to every loadKDString lookup in this class together with each message
     * key.
     */
    private static final String SYSTEM_TYPE = "scmc-im-business";

    /** 备注最大长度 */
    private static final int COMMENT_MAX_LENGTH = 255;

    /** 批号最大长度 */
    private static final int LOT_MAX_LENGTH = 50;

    /**
     * Owner type value for which checkOwner applies the accounting-organization rule; owners of
     * any other type pass that check.
     */
    private static final String BOS_ORG = "bos_org";

    /**
     * 备注：各语言文本不能超过255个字符
     */
    public static ValidateResult checkComment(Map<String, String> commentData) {
        // Every language's text is checked and null texts are skipped; the first text longer than
        // 255 characters fails the whole comment, and an empty map passes.
        for (String comment : commentData.values()) {
            if (comment != null && comment.length() > COMMENT_MAX_LENGTH) {
                return error(ResManager.loadKDString("备注不能超过255个字符。", "ImptValidateHelperCkCommentErr", SYSTEM_TYPE, new Object[0]));
            }
        }
        return new ValidateResult();
    }

    /**
     * 物料是否启用辅助属性；物料库存信息为空时为否
     */
    public static boolean isEnableAuxpty(DynamicObject materialInventoryInfo) {
        // The flag is read through the masterid reference, so it comes from the master material
        // rather than from the inventory-info row itself.
        return materialInventoryInfo != null && materialInventoryInfo.getBoolean("masterid.isuseauxpty");
    }

    /**
     * 物料是否启用批号管理
     */
    public static boolean isEnableLot(DynamicObject materialInventoryInfo) {
        return materialInventoryInfo.getBoolean("enablelot");
    }

    /**
     * 物料是否启用保质期管理
     */
    public static boolean isEnableShelflifeMgr(DynamicObject materialInventoryInfo) {
        return materialInventoryInfo.getBoolean("enableshelflifemgr");
    }

    /**
     * 业务类型须为单据类型可用的业务类型
     */
    public static ValidateResult checkBizType(Set<Long> bizTypeIds, DynamicObject bizType, DynamicObject billType) {
        // Membership is tested by the business type id; the numbers of bizType and billType only
        // feed the message.
        if (bizTypeIds.contains(bizType.getLong("id"))) {
            return new ValidateResult();
        }
        return error(String.format(ResManager.loadKDString("编码为%s的业务类型不是单据类型%s可用的业务类型。", "ImptValidateHelperCkBizTypeErr", SYSTEM_TYPE, new Object[0]),
                bizType.getString("number"), billType.getString("number")));
    }

    /**
     * 库存事务须可用，且适用于单据的业务类型
     */
    public static ValidateResult checkInvSchemes(DynamicObject invscheme, Long billBizTypeId) {
        boolean isEnable = EnableStatusEnum.ENABLE.getValue().equals(invscheme.getString("enable"));
        // A disabled scheme and a scheme with no bizbillentry row carrying the bill's business
        // type id both produce the same message.
        boolean isMatch = invscheme.getDynamicObjectCollection("bizbillentry").stream()
                .anyMatch(row -> billBizTypeId.equals(row.getLong("biztype_id")));
        if (isEnable && isMatch) {
            return new ValidateResult();
        }
        return error(String.format(ResManager.loadKDString("编码为%s的库存事务与单据的业务类型不匹配或禁用。", "ImptValidateHelperCkInvSchemeErr", SYSTEM_TYPE, new Object[0]),
                invscheme.getString("number")));
    }

    /**
     * 库存部门须为库存组织可用的部门；部门列表为空（null）时不校验
     */
    public static ValidateResult checkDept(DynamicObject billObj, List<Long> invDepts) {
        // Delegates to checkDeptIn with the header's dept and org, so a null dept or a null list
        // passes, while an empty list rejects any filled dept.
        return checkDeptIn(billObj.getDynamicObject("dept"), invDepts, billObj.getDynamicObject("org"),
                ResManager.loadKDString("编码为%s的部门不是库存组织%s下可用的库存部门。", "ImptValidateHelperCkDeptErr", SYSTEM_TYPE, new Object[0]));
    }

    /**
     * 业务部门须为业务组织可用的业务部门；部门列表为空（null）时不校验
     */
    public static ValidateResult checkPurDept(DynamicObject billObj, List<Long> depts, String purOrgKey, String purDeptKey) {
        // Field keys come from the caller, so the same rule serves headers whose organization and
        // department sit under other field names.
        return checkDeptIn(billObj.getDynamicObject(purDeptKey), depts, billObj.getDynamicObject(purOrgKey),
                ResManager.loadKDString("编码为%s的部门不是业务组织%s下可用的业务部门。", "ImptValidateHelperCkBizDeptErr", SYSTEM_TYPE, new Object[0]));
    }

    /**
     * 业务部门（bizdept）须为业务组织（bizorg）可用的业务部门
     */
    public static ValidateResult checkBizDept(DynamicObject billObj, List<Long> bizDepts) {
        // Uses bizorg as the organization field and bizdept as the department field.
        return checkPurDept(billObj, bizDepts, "bizorg", "bizdept");
    }

    /**
     * 业务员须为组织下该类型业务组的成员：KCZ 库管员（operator/operatorgroup），
     * 其余为采购员（bizoperator/bizoperatorgroup）；未填业务组时属于任一组即可
     */
    public static ValidateResult checkOperator(String operatorGrpType, DynamicObject billObj, Map<Long, Set<Long>> operatorGroupMapping) {
        // Only the exact group type KCZ selects the storekeeper fields; any other value, including
        // null, uses the buyer fields.
        boolean isInv = "KCZ".equals(operatorGrpType);
        DynamicObject operator = billObj.getDynamicObject(isInv ? "operator" : "bizoperator");
        if (operator == null) {
            return new ValidateResult();
        }
        Long operatorId = operator.getLong("id");
        DynamicObject group = billObj.getDynamicObject(isInv ? "operatorgroup" : "bizoperatorgroup");
        // Without a group, the operator may belong to any group in the mapping; with a group, only
        // that group's set counts, and an unknown group id falls back to an empty set and fails.
        // Example: with the mapping {10:{5}, 11:{7}}, operator 7 with no group passes, but the
        // same operator with group 10 fails.
        boolean isMember = group == null
                ? operatorGroupMapping.values().stream().anyMatch(operatorIds -> operatorIds.contains(operatorId))
                : operatorGroupMapping.getOrDefault(group.getLong("id"), new HashSet<>()).contains(operatorId);
        if (isMember) {
            return new ValidateResult();
        }
        String errMsg = isInv
                ? ResManager.loadKDString("库管员不属于库存组织下可用的库管组。", "ImptValidateHelperCkOperatorErr", SYSTEM_TYPE, new Object[0])
                : ResManager.loadKDString("采购员不属于采购组织下可用的采购组。", "ImptValidateHelperCkOperatorErr_1", SYSTEM_TYPE, new Object[0]);
        return error(errMsg);
    }

    /**
     * 启用辅助属性的物料须填写辅助属性值：物料的每个辅助属性都有值，且没有物料以外的辅助属性
     */
    @SuppressWarnings("unchecked")
    public static ValidateResult checkAuxpty(DynamicObject entryObj, DynamicObject materialInventoryInfo, Map<String, Object> auxptyData) {
        // Materials without auxiliary properties, or with no inventory info, pass without the
        // entry being looked at.
        if (!isEnableAuxpty(materialInventoryInfo)) {
            return new ValidateResult();
        }
        String materialNum = materialInventoryInfo.getString("masterid.number");
        DynamicObject auxpty = entryObj.getDynamicObject("auxpty");
        String auxptyValue = auxpty == null ? null : auxpty.getString("value");
        // A missing auxpty object and a blank stored value are both treated as not filled.
        if (StringUtils.isBlank(auxptyValue)) {
            return error(String.format(ResManager.loadKDString("编码为%s的物料启用了辅助属性，请填写辅助属性值。", "ImptValidateHelperCkAuxptyErr", SYSTEM_TYPE, new Object[0]), materialNum));
        }
        // The stored value is parsed as a JSON object whose keys are flex field names and whose
        // values are read as strings.
        Map<String, Object> values = JSON.parseObject(auxptyValue);
        // auxptyData must carry the per-material auxiliary setup under materialToAuxSetup, keyed
        // by the master material id.
        Map<Long, List<Map<String, Object>>> materialToAuxSetup = (Map<Long, List<Map<String, Object>>>) auxptyData.get("materialToAuxSetup");
        Set<String> flexFields = new HashSet<>();
        // Unlike most checks here, this one collects messages instead of returning at the first
        // problem, so one call can report several missing or unknown properties.
        ValidateResult validateResult = new ValidateResult();
        for (Map<String, Object> property : materialToAuxSetup.get(materialInventoryInfo.getLong("masterid.id"))) {
            String flexField = (String) property.get("flexfield");
            flexFields.add(flexField);
            // A configured flex field that has no key in the JSON, or has a blank value, is
            // reported as not filled.
            if (StringUtils.isBlank((String) values.get(flexField))) {
                validateResult.setErrValResult(String.format(ResManager.loadKDString("编码为%s的物料辅助属性%s没有填写值。", "ImptValidateHelperCkAuxptyErr_1", SYSTEM_TYPE, new Object[0]),
                        materialNum, property.get("number")));
            }
        }
        // Second pass: any JSON key that is not among the material's configured flex fields is
        // reported. Example: a setup of {f1} with value keys {f1, f2} reports f2.
        for (String key : values.keySet()) {
            if (!flexFields.contains(key)) {
                validateResult.setErrValResult(String.format(ResManager.loadKDString("编码为%s的物料没有辅助属性%s。", "ImptValidateHelperCkAuxptyErr_2", SYSTEM_TYPE, new Object[0]),
                        materialNum, key));
            }
        }
        return validateResult;
    }

    /**
     * 计量单位须为物料的基本单位或固定换算单位
     */
    public static ValidateResult checkUnit(Set<Long> fixedConvUnits, Long unitId) {
        // A null set of units rejects every unit.
        if (fixedConvUnits != null && fixedConvUnits.contains(unitId)) {
            return new ValidateResult();
        }
        return error(ResManager.loadKDString("计量单位不是物料的基本单位或固定换算单位。", "ImptValidateHelperCkUnitErr", SYSTEM_TYPE, new Object[0]));
    }

    /**
     * 仓库须可用、已审核；非期初单据的仓库还须为库存组织下已初始化的仓库
     */
    public static ValidateResult checkWarehouse(DynamicObject entryObj, Set<Long> warehouseIds, DynamicObject org, boolean isInitBill, String warehouseField) {
        // The warehouse field key is passed in, and the entry must already hold a warehouse under
        // that key.
        DynamicObject warehouse = entryObj.getDynamicObject(warehouseField);
        String warehouseNum = warehouse.getString("number");
        // Usable means enabled and status C. This test runs before the organization rule, so an
        // unusable warehouse reports only this message.
        if (!warehouse.getBoolean("enable") || !"C".equals(warehouse.getString("status"))) {
            return error(String.format(ResManager.loadKDString("编码为%s的仓库不可用，请检查仓库是否已审核。", "ImptValidateHelperCkWhNotEnableErr", SYSTEM_TYPE, new Object[0]), warehouseNum));
        }
        // Opening-balance bills skip the initialized-warehouse rule; for other bills a null id set
        // rejects every warehouse. org is read only to build the message.
        if (!isInitBill && (warehouseIds == null || !warehouseIds.contains(warehouse.getLong("id")))) {
            return error(String.format(ResManager.loadKDString("编码为%1s的仓库不是库存组织%2s下已初始化的仓库。", "ImptValidateHelperCkWhNotInitedErr", SYSTEM_TYPE, new Object[0]),
                    warehouseNum, org.getString("number")));
        }
        return new ValidateResult();
    }

    /**
     * 仓库启用仓位管理时，仓位必填且须为该仓库的仓位
     */
    public static ValidateResult checkLocation(DynamicObject entryObj, DynamicObject warehouse, String locationField) {
        // Warehouses without location management pass even when a location is filled.
        if (!warehouse.getBoolean("isopenlocation")) {
            return new ValidateResult();
        }
        String warehouseNum = warehouse.getString("number");
        DynamicObject location = entryObj.getDynamicObject(locationField);
        if (location == null) {
            return error(String.format(ResManager.loadKDString("编码为%s的仓库启用了仓位管理，仓位不能为空。", "ImptValidateHelperCkLocationErr", SYSTEM_TYPE, new Object[0]), warehouseNum));
        }
        // The location must match the location_id of some row in the warehouse's entryentity.
        boolean isInWarehouse = warehouse.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(row -> row.getLong("location_id") == location.getLong("id"));
        if (!isInWarehouse) {
            return error(String.format(ResManager.loadKDString("编码为%s的仓位不是仓库%s下的仓位。", "ImptValidateHelperCkLocationErr_1", SYSTEM_TYPE, new Object[0]),
                    location.getString("number"), warehouseNum));
        }
        return new ValidateResult();
    }

    /**
     * 启用批号管理的物料批号必填且不超过50个字符；未启用时清空批号
     */
    public static ValidateResult checkLotNumber(DynamicObject entryObj) {
        // The material comes from the entry's material field, so that reference must be loaded
        // before this call.
        DynamicObject materialInfo = entryObj.getDynamicObject("material");
        if (!isEnableLot(materialInfo)) {
            // For materials without lot management, any imported lot number is cleared and the row
            // passes.
            entryObj.set("lotnumber", "");
            return new ValidateResult();
        }
        String lotNumber = entryObj.getString("lotnumber");
        // isEmpty is used rather than isBlank, so a lot number made only of spaces passes here and
        // is subject only to the length limit.
        if (StringUtils.isEmpty(lotNumber)) {
            return error(String.format(ResManager.loadKDString("编码为%s的物料已启用批号管理，批号不允许为空。", "ImptValidateHelperCkEmptyLotErr", SYSTEM_TYPE, new Object[0]),
                    materialInfo.getString("masterid.number")));
        }
        // Example: a 51-character lot number fails, while one of 50 characters passes.
        if (lotNumber.length() > LOT_MAX_LENGTH) {
            return error(ResManager.loadKDString("批号不能超过50个字符。", "ImptValidateHelperCkLotNumLenErr", SYSTEM_TYPE, new Object[0]));
        }
        return new ValidateResult();
    }

    /**
     * 保质期管理物料按计算方向校验并补算生产日期、到期日期，生产日期不能大于到期日期；未启用时清空两个日期
     */
    public static ValidateResult checkProduceDateAndExpiryDate(DynamicObject entryObj) {
        DynamicObject materialInfo = entryObj.getDynamicObject("material");
        // Both dates are cleared for materials without shelf-life management, whatever was
        // imported.
        if (!isEnableShelflifeMgr(materialInfo)) {
            entryObj.set("producedate", null);
            entryObj.set("expirydate", null);
            return new ValidateResult();
        }
        String materialNum = materialInfo.getString("masterid.number");
        Date produceDate = entryObj.getDate("producedate");
        Date expiryDate = entryObj.getDate("expirydate");
        String shelflifeUnit = materialInfo.getString("shelflifeunit");
        int shelflife = materialInfo.getInt("shelflife");
        String calculationForEndDate = materialInfo.getString("calculationforenddate");
        // A blank calculation direction is handled as mutual calculation.
        String calDirection = StringUtils.isBlank(materialInfo.getString("caldirection"))
                ? CalDirectionEnum.CALBOTH.getValue() : materialInfo.getString("caldirection");

        // Each direction fixes which dates must be present: none needs both, both needs at least
        // one, end-date needs the produce date, and start-date needs the expiry date. A date that
        // the direction would compute but that was imported anyway is kept, not recomputed.
        if (CalDirectionEnum.CALNONE.getValue().equals(calDirection)) {
            if (produceDate == null || expiryDate == null) {
                return error(String.format(ResManager.loadKDString("编码为%s的物料已开启保质期管理，计算方向为互不计算，生产日期和到期日期不允许为空。", "ImptValidateHelperShelflifeDateErr_0", SYSTEM_TYPE, new Object[0]), materialNum));
            }
        } else if (CalDirectionEnum.CALBOTH.getValue().equals(calDirection)) {
            if (produceDate == null && expiryDate == null) {
                return error(String.format(ResManager.loadKDString("编码为%s的物料已开启保质期管理，计算方向为相互计算，生产日期或到期日期不允许为空。", "ImptValidateHelperShelflifeDateErr_1", SYSTEM_TYPE, new Object[0]), materialNum));
            }
        } else if (CalDirectionEnum.CALENDDATE.getValue().equals(calDirection) && produceDate == null) {
            return error(String.format(ResManager.loadKDString("编码为%s的物料已开启保质期管理，计算方向为按生产日计算到期日，生产日期不允许为空。", "ImptValidateHelperShelflifeDateErr_2", SYSTEM_TYPE, new Object[0]), materialNum));
        } else if (CalDirectionEnum.CALSTARTDATE.getValue().equals(calDirection) && expiryDate == null) {
            return error(String.format(ResManager.loadKDString("编码为%s的物料已开启保质期管理，计算方向为按到期日计算生产日，到期日期不允许为空。", "ImptValidateHelperShelflifeDateErr_3", SYSTEM_TYPE, new Object[0]), materialNum));
        }
        // 此时至少有一个日期；缺的一个按保质期由另一个推算（互不计算时两个都有）
        if (expiryDate == null) {
            // The expiry date is computed forward from the produce date by the shelf life, with
            // calculationForEndDate passed through, and the result is written back to the entry.
            expiryDate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, produceDate, calculationForEndDate);
            entryObj.set("expirydate", expiryDate);
        } else if (produceDate == null) {
            // Negating the shelf life runs the same helper backward. Example: a shelf life of 30
            // in its unit gives a produce date 30 units before the expiry date.
            produceDate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, -shelflife, expiryDate, calculationForEndDate);
            entryObj.set("producedate", produceDate);
        }
        // Only a strictly later produce date fails; equal dates pass.
        if (produceDate.after(expiryDate)) {
            return error(ResManager.loadKDString("生产日期不能大于到期日期。", "ImptValidateHelperCkProLtExpiryErr", SYSTEM_TYPE, new Object[0]));
        }
        return new ValidateResult();
    }

    /**
     * 库存类型须为库存事务允许的库存类型（入库取 invtype，出库取 outinvtype）；为空时不校验
     */
    public static ValidateResult checkInvType(boolean isInUpdate, DynamicObject invType, DynamicObjectCollection invTypeEntry, String invSchemeNum) {
        // No inventory type means there is nothing to check.
        if (invType == null) {
            return new ValidateResult();
        }
        // Example: an inbound update compares against invtype_id on each row, while an outbound
        // one compares against outinvtype_id.
        String invTypeKey = isInUpdate ? "invtype" : "outinvtype";
        boolean isAllowed = invTypeEntry.stream().anyMatch(row -> row.getLong(invTypeKey + "_id") == invType.getLong("id"));
        if (isAllowed) {
            return new ValidateResult();
        }
        return error(String.format(ResManager.loadKDString("编码为%s的库存类型不是库存事务%s允许的库存类型。", "ImptValidateHelperCkInvTypeErr", SYSTEM_TYPE, new Object[0]),
                invType.getString("number"), invSchemeNum));
    }

    /**
     * 供应商、客户类型的货主（保管者）须为库存组织可用的供应商、客户
     */
    public static ValidateResult checkSupplierOrCustomerOwner(String type, DynamicObject owner, DynamicObject org, List<Object> ownerIds, String label) {
        // Passes when the owner's primary key is in the list; a null list rejects any owner.
        if (ownerIds != null && ownerIds.contains(owner.getPkValue())) {
            return new ValidateResult();
        }
        // Any type other than bd_supplier is labelled as a customer in the message, and label
        // fills the last two placeholders.
        String typeName = "bd_supplier".equals(type)
                ? ResManager.loadKDString("供应商", "ImptValidateHelperCkOwnerErr_2", SYSTEM_TYPE, new Object[0])
                : ResManager.loadKDString("客户", "ImptValidateHelperCkOwnerErr_3", SYSTEM_TYPE, new Object[0]);
        return error(String.format(ResManager.loadKDString("库存组织%s下不存在编码为%s的%s类型%s，请检查该%s数据。", "ImptValidateHelperCkOwnerErr_1", SYSTEM_TYPE, new Object[0]),
                org.getString("number"), owner.getString("number"), typeName, label, label));
    }

    /**
     * 核算组织类型的货主须为库存组织可作货主的核算组织；货主为空时不校验
     */
    public static ValidateResult checkOwner(String ownerType, DynamicObject owner, DynamicObject org, List<Object> accOwners) {
        // && binds tighter than ||, so this passes when there is no owner, when the owner type is
        // not bos_org, or when the list is non-null and holds the owner's key. Example: an owner
        // of type bos_org with a null list fails.
        if (owner == null || !BOS_ORG.equals(ownerType) || accOwners != null && accOwners.contains(owner.getPkValue())) {
            return new ValidateResult();
        }
        return error(String.format(ResManager.loadKDString("库存组织%s下不存在编码为%s的核算组织类型货主，请检查该货主数据。", "ImptValidateHelperCkOwnerErr", SYSTEM_TYPE, new Object[0]),
                org.getString("number"), owner.getString("number")));
    }

    /**
     * 数量、辅助数量的取值范围 0 到 9999999999999，空值不校验；返回第一个不通过的
     */
    public static ValidateResult checkQty(BigDecimal qty, BigDecimal qtyunit2nd) {
        // Quantity is checked first, so when both values are out of range only the quantity
        // message is returned.
        if (!isInRange(qty)) {
            return error(ResManager.loadKDString("请输入取值范围为【0<=数量<=9999999999999】的数量", "ImptValidateHelperCkQtyErr", SYSTEM_TYPE, new Object[0]));
        }
        if (!isInRange(qtyunit2nd)) {
            return error(ResManager.loadKDString("请输入取值范围为【0<=辅助数量<=9999999999999】的辅助数量", "ImptValidateHelperCkQty2ndErr", SYSTEM_TYPE, new Object[0]));
        }
        return new ValidateResult();
    }

    /**
     * 单价的取值范围 0 到 9999999999999，空值不校验
     */
    public static ValidateResult checkPrice(BigDecimal price) {
        if (isInRange(price)) {
            return new ValidateResult();
        }
        return error(ResManager.loadKDString("请输入取值范围为【0<=单价<=9999999999999】的单价", "ImptValidateHelperCkPriceErr", SYSTEM_TYPE, new Object[0]));
    }

    /**
     * 项目须可用、已审核；为空时不校验
     */
    public static ValidateResult checkProject(DynamicObject project) {
        // isUsable requires enable to equal ENABLE's value and status to be C; a null project
        // passes.
        if (project == null || isUsable(project)) {
            return new ValidateResult();
        }
        return error(String.format(ResManager.loadKDString("编码为%s的项目不可用，请检查项目是否已审核。", "ImptValidateHelperCkProjectErr", SYSTEM_TYPE, new Object[0]), project.getString("number")));
    }

    /**
     * 税率须为可用的税率，通过时按税率带出分录税率(%)
     */
    public static ValidateResult checkTaxRateId(DynamicObject billObj, DynamicObject entryObj, Map<Object, DynamicObject> taxRateIdMapping) {
        DynamicObject taxRateId = entryObj.getDynamicObject("taxrateid");
        // The mapping is keyed by primary key, and a rate that is not in it is reported as
        // unusable. The entry must have a taxrateid.
        DynamicObject taxRate = taxRateIdMapping.get(taxRateId.getPkValue());
        if (taxRate == null) {
            return error(String.format(ResManager.loadKDString("编码为%s的税率不可用，请检查税率是否已审核。", "ImptValidateHelperCkTaxRateErr", SYSTEM_TYPE, new Object[0]), taxRateId.getString("number")));
        }
        // On success, the rate's percentage is copied into the entry's taxrate field.
        entryObj.set("taxrate", taxRate.getBigDecimal("taxrate"));
        return new ValidateResult();
    }

    /**
     * 采购组织（bizorg）须为库存组织的委托采购组织；任一为空时不校验
     */
    public static ValidateResult checkBizOrg(DynamicObject billObj, Map<Long, List<Long>> invToPurOrgs) {
        DynamicObject bizOrg = billObj.getDynamicObject("bizorg");
        DynamicObject org = billObj.getDynamicObject("org");
        // Passes when either organization is missing. An inventory organization with no entry gets
        // an empty list and so rejects any purchasing organization.
        if (bizOrg == null || org == null || invToPurOrgs.getOrDefault(org.getLong("id"), List.of()).contains(bizOrg.getLong("id"))) {
            return new ValidateResult();
        }
        return error(String.format(ResManager.loadKDString("编码为%s的采购组织不是库存组织%s的委托采购组织。", "ImptValidateHelperCkBizOrgErr", SYSTEM_TYPE, new Object[0]),
                bizOrg.getString("number"), org.getString("number")));
    }

    /**
     * 供应商须为库存组织可用的供应商（无组织按0）；为空时不校验
     */
    public static ValidateResult checkSupplier(DynamicObject billObj, Map<Long, Set<Long>> orgAndSupIds) {
        DynamicObject supplier = billObj.getDynamicObject("supplier");
        if (supplier == null) {
            return new ValidateResult();
        }
        DynamicObject org = billObj.getDynamicObject("org");
        // A header without an organization looks up suppliers in the set stored under key 0.
        Set<Long> supIds = orgAndSupIds.get(org == null ? 0L : org.getLong("id"));
        if (supIds != null && supIds.contains(supplier.getLong("id"))) {
            return new ValidateResult();
        }
        return error(String.format(ResManager.loadKDString("编码为%s的供应商不可用，请检查供应商是否已审核且库存组织可用。", "ImptValidateHelperCkSupplierErr", SYSTEM_TYPE, new Object[0]),
                supplier.getString("number")));
    }

    /**
     * 结算方式（settletype）须可用；为空时不校验
     */
    public static ValidateResult checkSettleType(DynamicObject billObj, Map<Object, DynamicObject> settleTypeMapping) {
        // checkInMapping only tests whether the settlement type's primary key is a key of
        // settleTypeMapping.
        return checkInMapping(billObj.getDynamicObject("settletype"), settleTypeMapping,
                ResManager.loadKDString("编码为%s的结算方式不可用。", "ImptValidateHelperCkSettleTypeErr", SYSTEM_TYPE, new Object[0]));
    }

    /**
     * 付款条件（paycondition）须可用；为空时不校验
     */
    public static ValidateResult checkPayCondition(DynamicObject billObj, Map<Object, DynamicObject> payConditionMapping) {
        return checkInMapping(billObj.getDynamicObject("paycondition"), payConditionMapping,
                ResManager.loadKDString("编码为%s的付款条件不可用。", "ImptValidateHelperCkPayConditionErr", SYSTEM_TYPE, new Object[0]));
    }

    /**
     * 供货、开票、收款供应商须为库存组织可用的供应商
     */
    public static ValidateResult checkEnableSupplier(DynamicObject entrySupplier, String key, List<Object> supplierIds) {
        if (supplierIds != null && supplierIds.contains(entrySupplier.getPkValue())) {
            return new ValidateResult();
        }
        String role;
        // Any key other than providersupplier or invoicesupplier is labelled as the payee
        // supplier.
        if ("providersupplier".equals(key)) {
            role = ResManager.loadKDString("供货供应商", "ImptValidateHelperCkEnableSupplier_1", SYSTEM_TYPE, new Object[0]);
        } else if ("invoicesupplier".equals(key)) {
            role = ResManager.loadKDString("开票供应商", "ImptValidateHelperCkEnableSupplier_2", SYSTEM_TYPE, new Object[0]);
        } else {
            role = ResManager.loadKDString("收款供应商", "ImptValidateHelperCkEnableSupplier_3", SYSTEM_TYPE, new Object[0]);
        }
        return error(String.format(ResManager.loadKDString("编码为%s的%s不可用。", "ImptValidateHelperCkEnableSupplier", SYSTEM_TYPE, new Object[0]),
                entrySupplier.getString("number"), role));
    }

    /**
     * 需求组织须为采购组织本身或其需求组织
     */
    @SuppressWarnings("unchecked")
    public static ValidateResult checkEntryReqOrg(DynamicObject billObj, DynamicObject entryObj, Map<Object, Object> purOrgToReqOrgs, String purOrgKey, String reqOrgKey) {
        DynamicObject purOrg = billObj.getDynamicObject(purOrgKey);
        DynamicObject reqOrg = entryObj.getDynamicObject(reqOrgKey);
        List<Long> reqOrgIds = (List<Long>) purOrgToReqOrgs.get(purOrg.getPkValue());
        // A demand organization equal to the purchasing organization always passes, even when the
        // map has no entry for it. Otherwise its id must be in the list stored under the
        // purchasing organization's primary key.
        if (reqOrg.getLong("id") == purOrg.getLong("id") || reqOrgIds != null && reqOrgIds.contains(reqOrg.getLong("id"))) {
            return new ValidateResult();
        }
        return error(String.format(ResManager.loadKDString("编码为%s的需求组织不是采购组织%s的需求组织。", "ImptValidateHelperCkEntryReqOrgErr", SYSTEM_TYPE, new Object[0]),
                reqOrg.getString("number"), purOrg.getString("number")));
    }

    /**
     * Shared by the department checks: passes on a null department or a null list; org is read
     * only for the message.
     */
    private static ValidateResult checkDeptIn(DynamicObject dept, List<Long> depts, DynamicObject org, String errTemplate) {
        if (dept == null || depts == null || depts.contains(dept.getLong("id"))) {
            return new ValidateResult();
        }
        return error(String.format(errTemplate, dept.getString("number"), org.getString("number")));
    }

    /**
     * Passes on a null value, or when the mapping has the value's primary key as a key.
     */
    private static ValidateResult checkInMapping(DynamicObject value, Map<Object, DynamicObject> mapping, String errTemplate) {
        if (value == null || mapping.containsKey(value.getPkValue())) {
            return new ValidateResult();
        }
        return error(String.format(errTemplate, value.getString("number")));
    }

    private static boolean isUsable(DynamicObject baseData) {
        return EnableStatusEnum.ENABLE.getValue().equals(baseData.getString("enable")) && "C".equals(baseData.getString("status"));
    }

    private static boolean isInRange(BigDecimal value) {
        // A null value passes; otherwise the value must lie between zero and MAX_BIGDECIMAL_VALUE,
        // both inclusive. Example: -0.01 has signum -1 and fails, while 0 passes. compareTo
        // ignores scale, so 1.0 and 1.00 compare equal.
        return value == null || value.signum() >= 0 && value.compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) <= 0;
    }

    /**
     * Builds a result that has received an error message; the passing form is a plain new
     * ValidateResult.
     */
    private static ValidateResult error(String errMsg) {
        ValidateResult validateResult = new ValidateResult();
        validateResult.setErrValResult(errMsg);
        return validateResult;
    }
}
