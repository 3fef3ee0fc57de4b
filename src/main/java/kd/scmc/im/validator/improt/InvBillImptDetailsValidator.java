/*
 * Checks imported inventory bills before save, in two passes. validate keeps only rows created by
 * import and checks each row's remark data. It then checks each entry's auxiliary property, lot
 * number and shelf-life dates, filling or clearing those fields in place. From rows that pass it
 * collects material base units, auxiliary-property materials, count-scheme groupings and
 * bill/business-type keys, which feed batch helper queries. checkImptDataDetails then checks count
 * scheme, department, unit, quantity, inventory type, status, owner, warehouse and location with
 * those preloaded maps. Failures go to addErrorMessage on the row, and a row failing the first
 * pass never reaches the second.
 */
package kd.scmc.im.validator.improt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.CalDirectionEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.impt.ImptDataSourceHelper;
import kd.scmc.im.business.helper.impt.ImptValidateHelper;
import kd.scmc.im.business.pojo.GeneralValResultInfo;
import kd.scmc.im.helper.ShelfLifeDateUtil;

/**
 * <p>
 * InvBillImptDetailsValidator
 * 批量导入库存单据时，对导入数据进行校验。
 * </p>
 */
public class InvBillImptDetailsValidator extends AbstractValidator {

    /**
     * 单据来源：导入。
     */
    private static final String BILLCRETYPE_IMPORT = "1";

    /**
     * Filters rows and gathers shared lookup inputs in one loop, then runs the detailed checks
     * once over all survivors, so each batch query runs once per validation rather than once per
     * bill.
     */
    @Override
    public void validate() {
        // The span is closed by try-with-resources on every exit, including the early return when
        // no row survives the first pass.
        try (TraceSpan span = Tracer.create("InvBillImptDetailsValidator", "validate")) {
            // The bill type of the first entity stands for the whole batch, so at least one entity
            // must be present or the array index throws.
            String billType = this.getDataEntities()[0].getDataEntity().getDataEntityType().getName();
            List<ExtendedDataEntity> imptDataEntities = new ArrayList<>();
            // 当前用户有权限的库存组织id集合。
            Set<Long> orgIds = ImptDataSourceHelper.getHasPermissionOrgIds(billType, getValidateContext().getBillEntityType().getAppId());
            // Holds keys of the form billType.bizTypeId, for example im_purinbill.123;
            // checkImptDataDetails rebuilds the same format to look up the count schemes
            // configured for a bill's business type.
            Set<String> billBizTypeKeys = new HashSet<>();
            // 物料对应的基本单位。
            Map<Long, Long> materialToBaseUnit = new HashMap<>(16);
            // 启用辅助属性的物料集合。
            Set<Long> useAuxptyMaterials = new HashSet<>();
            // Groups bill ids by count scheme id so the transceiver setting of each scheme can be
            // resolved for all of its bills in one query.
            Map<Long, List<Long>> invschemeToBills = new HashMap<>();
            // 备注校验结果。
            Boolean isCkSuccess = Boolean.TRUE;
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // 导入数据对象。
                DynamicObject billObj = dataEntity.getDataEntity();
                // 单据类型。
                DynamicObject billTypeObj = billObj.getDynamicObject("billtype");
                // 单据来源。
                String billCreType = billObj.getString("billcretype");
                // Rows whose creation type is anything other than "1" get no message and no
                // further checks, so they pass this validator untouched.
                if (BILLCRETYPE_IMPORT.equals(billCreType)) {
                    // 业务类型。
                    DynamicObject bizType = billObj.getDynamicObject("biztype");
                    // 批量导入时excel备注栏的数据。
                    Map<String, String> commentData =  (Map<String, String>) billObj.get("comment");
                    // The remark check runs first; when it fails, the row's entries are never read
                    // and the row is left out of the detailed checks.
                    GeneralValResultInfo checkCommRes = ImptValidateHelper.checkComment(commentData);
                    // Overwritten for every imported row, so it reflects only the current row's
                    // remark check.
                    isCkSuccess = checkCommRes.getIsVaild();
                    if (!isCkSuccess) {
                        // 工具类返回的错误信息
                        String errMsg = checkCommRes.getValResult();
                        this.addErrorMessage(dataEntity, errMsg);
                    } else {
                        DynamicObjectCollection billEntrys = billObj.getDynamicObjectCollection("billentry");
                        // Entry checks stop at the first bad entry and then return empty
                        // collections, so nothing from a failed bill reaches the shared material
                        // maps.
                        Map<String, Object> checkEntryResult = this.checkBillEntryBasic(dataEntity, billEntrys);
                        boolean isSuccess = (boolean) checkEntryResult.get("isSuccess");
                        if (isSuccess) {
                            // Merged across bills; when a material appears in several bills,
                            // putAll keeps one entry per material id.
                            materialToBaseUnit.putAll((Map<Long, Long>) checkEntryResult.get("materialToBaseUnit"));
                            useAuxptyMaterials.addAll((Set<Long>) checkEntryResult.get("useAuxptyMaterials"));
                            // 盘点方案。
                            DynamicObject invscheme = billObj.getDynamicObject("invscheme");
                            Long billId = billObj.getLong("id");
                            if (invscheme != null) {
                                Long invschemeId = invscheme.getLong("id");
                                // The list for a scheme is created on its first sighting, so bills
                                // sharing a scheme end up in one list, for example scheme 7 mapped
                                // to bills 11 and 12.
                                if (!invschemeToBills.containsKey(invschemeId)) {
                                    invschemeToBills.put(invschemeId, new ArrayList<>());
                                }
                                invschemeToBills.get(invschemeId).add(billId);
                            }
                            // A bill without a business type adds no key here; the second pass
                            // still builds the key billType.0 for it, a key never sent to the
                            // count-scheme query.
                            if (bizType != null) {
                                Long bizTypeId = bizType.getLong("id");
                                String billBizTypeKey = billType + '.' + bizTypeId;
                                billBizTypeKeys.add(billBizTypeKey);
                            }
                            // Only rows that passed both the remark check and every entry check
                            // are carried into the detailed checks.
                            imptDataEntities.add(dataEntity);
                        }
                    }

                }
            }
            // No row survived the first pass, so the batch queries and detailed checks are
            // skipped.
            if (imptDataEntities.isEmpty()) {
                return;
            }
            // 获取盘点方案中收发货对象。
            Map<Long, String> billToTransceiver = ImptDataSourceHelper.getBillToTransceiver(invschemeToBills);
            // The permitted organisation ids restrict which organisations' warehouses and
            // accounting owners are loaded for the detailed checks.
            this.checkImptDataDetails(orgIds, imptDataEntities, materialToBaseUnit, useAuxptyMaterials, billBizTypeKeys, billToTransceiver);
        }

    }

    /**
     * 批量导入数据时，对单据分录基本数据进行校验。
     * @param dataEntity 导入数据。
     * @param billEntrys 单据明细。
     * @return 校验结果。
     */
    protected Map<String, Object> checkBillEntryBasic(ExtendedDataEntity dataEntity, DynamicObjectCollection billEntrys) {

        // The result always carries three keys, isSuccess, materialToBaseUnit and
        // useAuxptyMaterials; on failure the two collections are empty.
        Map<String, Object> checkEntryResult = new HashMap<>(16);
        Map<Long, Long> materialToBaseUnit = new HashMap<>(16);
        Set<Long> useAuxptyMaterials = new HashSet<>(16);

        // Entries are checked in order and the method returns at the first failure, so a bill gets
        // at most one message from this method, and entries before the failing one may already
        // have had their lot or date fields rewritten.
        for (DynamicObject entryObj : billEntrys) {
            // 物料库存信息。
            DynamicObject materialInvInfo = entryObj.getDynamicObject("material");
            // Entries without a material are skipped and add nothing to the base-unit map.
            if (materialInvInfo == null) {
                continue;
            }
            // 物料。
            DynamicObject materialObj = materialInvInfo.getDynamicObject("masterid");
            // 物料编码。
            String materialNum = materialObj.getString("number");
            // 物料id。
            Long materialId = materialObj.getLong("id");
            // 是否启用辅助属性。
            boolean isuseauxpty = materialObj.getBoolean("isuseauxpty");
            // 若物料启用辅助属性，则辅助属性值不可为空。
            if (isuseauxpty) {
                // For a material with auxiliary properties enabled, a missing auxiliary value
                // fails the whole bill.
                DynamicObject auxpty = entryObj.getDynamicObject("auxpty");
                if (auxpty == null) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编码为%s的物料启用了辅助属性，请填写辅助属性值。", "InvBillImptValidateCkAuxptyErr", "scmc-im-opplugin"), materialNum));
                    checkEntryResult.put("isSuccess", Boolean.FALSE);
                    checkEntryResult.put("materialToBaseUnit", new HashMap<Long, Long>(16));
                    checkEntryResult.put("useAuxptyMaterials", new HashSet<Long>(16));
                    // Returning here leaves the remaining entries unchecked.
                    return checkEntryResult;
                }
                // Only materials that have auxiliary properties enabled and a value on the entry
                // are recorded for the auxiliary-property lookup.
                useAuxptyMaterials.add(materialId);
            }

            // 是否启用批号，获取批号字段并验证是否合法。
            if (ImptValidateHelper.isEnableLot(materialInvInfo)) {
                // The imported lot number is read as text; a lot-managed material must have a
                // non-empty value.
                String lotNumber = (String) entryObj.get("lotnumber");
                // Empty lot numbers on lot-managed materials fail the bill at once.
                if (StringUtils.isEmpty(lotNumber)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编码为%s的物料已启用批号管理，批号不允许为空。", "InvBillImptValidateCkEmptyLotErr", "scmc-im-opplugin"), materialNum));
                    checkEntryResult.put("isSuccess", Boolean.FALSE);
                    checkEntryResult.put("materialToBaseUnit", new HashMap<Long, Long>(16));
                    checkEntryResult.put("useAuxptyMaterials", new HashSet<Long>(16));
                    return checkEntryResult;
                // 批号长度不可超过50。
                } else if (lotNumber.length() > 50) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("批号不能超过50个字符。", "InvBillImptValidateCkLotNumLenErr", "scmc-im-opplugin")));
                    checkEntryResult.put("isSuccess", Boolean.FALSE);
                    checkEntryResult.put("materialToBaseUnit", new HashMap<Long, Long>(16));
                    checkEntryResult.put("useAuxptyMaterials", new HashSet<Long>(16));
                    return checkEntryResult;
                }
            // 批号字段赋空值。
            } else {
                // For a material without lot management, any imported lot number is discarded by
                // blanking the field.
                entryObj.set("lotnumber", "");
            }

            // 是否启用保质期管理。
            if (ImptValidateHelper.isEnableShelflifeMgr(materialInvInfo)) {
                // shelflifeHandle returns an empty map when the dates are acceptable and a map
                // with the three failure keys otherwise, so a non-empty result after putAll means
                // failure and is returned as this method's result.
                checkEntryResult.putAll(this.shelflifeHandle(dataEntity, entryObj, materialInvInfo));
                if (!checkEntryResult.isEmpty()) {
                    return checkEntryResult;
                }
            // 不启用保质期，则生产日期、到期日期赋空值。
            } else {
                // When shelf life is not managed, both date fields are blanked so imported dates
                // are not kept.
                entryObj.set("producedate", "");
                entryObj.set("expirydate", "");
            }
            // 物料基本单位id。
            Long baseUnitId = materialObj.getLong("baseunit.id");
            // The base unit is recorded only after the entry passed every check above; it is used
            // later to load each material's fixed-rate units.
            materialToBaseUnit.put(materialId, baseUnitId);
        }
        // Reached only when no entry failed, including a bill with no entries or only
        // material-less entries.
        checkEntryResult.put("isSuccess", Boolean.TRUE);
        checkEntryResult.put("materialToBaseUnit", materialToBaseUnit);
        checkEntryResult.put("useAuxptyMaterials", useAuxptyMaterials);
        return checkEntryResult;
    }
    /**
     * 校验仓库是否有效的库存组织在使用。
     * @param dataEntity 导入数据行。
     * @param entryObj 单据分录行。
     * @param warehouseIds 用来对比校验的仓库Id集合。
     * @param warehouse 校验的仓库。
     * @param org 仓库的库存组织。
     * @return 仓库校验结果。
     */
    protected boolean checkWarehouse(ExtendedDataEntity dataEntity, DynamicObject entryObj, Set<Long> warehouseIds,
                                     DynamicObject warehouse, DynamicObject org) {
        // An entry without this warehouse counts as valid here; whether it is required is not
        // checked by this method.
        if (warehouse == null) {
            return true;
        }
        Long warehouseId = warehouse.getLong("id");
        String warehouseNum = warehouse.getString("number");
        // 仓库启用，且为可用状态。
        if (warehouse.getBoolean("enable") && "C".equals(warehouse.getString("status"))) {
            // The initial-bill flag is read only for purchase-in and sales-out bills; for every
            // other bill type it stays false.
            String billKey = dataEntity.getDataEntity().getDataEntityType().getName();
            boolean isInitBill = "im_purinbill".equals(billKey) || "im_saloutbill".equals(billKey);
            if (isInitBill) {
                isInitBill = dataEntity.getDataEntity().getBoolean("isinitbill");
            }
            // Fails membership when the set is null, empty or lacks the id. Example: set {101,
            // 102} and warehouse 103 on a non-initial bill gives the not-initialised error.
            boolean checkWarehouse = warehouseIds == null || warehouseIds.isEmpty() || !warehouseIds.contains(warehouseId);
            if (checkWarehouse && !isInitBill) {
                // With no organisation the message shows null in place of the organisation number.
                String orgNum = org == null ? null : org.getString("number");
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编码为%1s的仓库不是库存组织%2s下已初始化的仓库。", "InvBillImptValidateCkWhNotInitedErr", "scmc-im-opplugin"), warehouseNum, orgNum));
                return false;
            }
        } else {
            // A warehouse that is disabled, or whose status is not "C", fails regardless of
            // organisation or initial-bill flag.
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编码为%s的仓库不可用，请检查仓库是否已审核。", "InvBillImptValidateCkWhNotEnableErr", "scmc-im-opplugin"), warehouseNum));
            return false;
        }
        return true;
    }


    /**
     * 根据收发货对象，对分录中的数据进行校验。
     * @param dataEntity 校验数据。
     * @param entryObj 单据分录。
     * @param accountOwners 该库存组织下的核算组织。
     * @param transceiver 收发货对象值。
     * @param billType 单据类型。
     * @return 校验结果。
     */
    protected boolean checkByTransceiver(ExtendedDataEntity dataEntity, DynamicObject entryObj, List<Object> accountOwners, String transceiver, String billType) {
        // Transceiver "0" checks only inbound type, status and owner; "1" checks only outbound
        // ones; any other value, including null when the bill has no transceiver entry, checks
        // both sides, each stopping at the first failing helper result.
        DynamicObject billObj = dataEntity.getDataEntity();
        // 入库库存类型。
        DynamicObject invType = entryObj.getDynamicObject("invtype");
        // 入库库存状态。
        DynamicObject invStatus = entryObj.getDynamicObject("invstatus");
        // 入库货主类型。
        String ownerType = entryObj.getString("ownertype");
        // 入库货主。
        DynamicObject owner = entryObj.getDynamicObject("owner");

        // 出库库存类型。
        DynamicObject outInvType = entryObj.getDynamicObject("outinvtype");
        // 出库库存状态。
        DynamicObject outInvStatus = entryObj.getDynamicObject("outinvstatus");
        // 出库货主类型。
        String outOwnerType = entryObj.getString("outownertype");
        // 出库货主。
        DynamicObject outOwner = entryObj.getDynamicObject("outowner");

        // 单据所属库存组织。
        DynamicObject org = billObj.getDynamicObject("org");
        // 需求组织。
        DynamicObject reqOrg = null;
        // The entry's requesting organisation is passed to the owner checks only for purchase-in
        // bills; for other types it stays null.
        if ("im_purinbill".equals(billType)) {
            reqOrg = entryObj.getDynamicObject("entryreqorg");
        }

        // Holds each helper result in turn; every failure adds the helper's own message and
        // returns false at once.
        Boolean isCkSuccess = Boolean.TRUE;
        // 收发货对象为本方。
        if ("0".equals(transceiver)) {
            // 库存类型。
            GeneralValResultInfo ckInvTypeRes = ImptValidateHelper.checkInvType(invType);
            isCkSuccess = ckInvTypeRes.getIsVaild();
            if (!isCkSuccess) {
                // 工具类返回的错误信息
                String errMsg = ckInvTypeRes.getValResult();
                this.addErrorMessage(dataEntity, errMsg);
                return false;
            }

            // 库存状态。
            GeneralValResultInfo ckInvStatusRes = ImptValidateHelper.checkInvStatus(invStatus);
            isCkSuccess = ckInvStatusRes.getIsVaild();
            if (!isCkSuccess) {
                // 工具类返回的错误信息
                String errMsg = ckInvStatusRes.getValResult();
                this.addErrorMessage(dataEntity, errMsg);
                return false;
            }

            // 货主。
            GeneralValResultInfo ckOwnerResult = ImptValidateHelper.checkOwner(billObj, ownerType, owner, reqOrg, org, accountOwners, billType);
            isCkSuccess = ckOwnerResult.getIsVaild();
            if (!isCkSuccess) {
                // 工具类返回的错误信息
                String errMsg = ckOwnerResult.getValResult();
                this.addErrorMessage(dataEntity, errMsg);
                return false;
            }
        } else if ("1".equals(transceiver)) {
            // 出库库存类型。
            GeneralValResultInfo ckOutInvTypeRes = ImptValidateHelper.checkInvType(outInvType);
            isCkSuccess = ckOutInvTypeRes.getIsVaild();
            if (!isCkSuccess) {
                // 工具类返回的错误信息
                String errMsg = ckOutInvTypeRes.getValResult();
                this.addErrorMessage(dataEntity, errMsg);
                return false;
            }

            // 出库库存状态。
            GeneralValResultInfo ckOutInvStatusRes = ImptValidateHelper.checkInvStatus(outInvStatus);
            isCkSuccess = ckOutInvStatusRes.getIsVaild();
            if (!isCkSuccess) {
                // 工具类返回的错误信息
                String errMsg = ckOutInvStatusRes.getValResult();
                this.addErrorMessage(dataEntity, errMsg);
                return false;
            }

            // 出库货主。
            GeneralValResultInfo ckOutOwnerRes = ImptValidateHelper.checkOwner(billObj, outOwnerType, outOwner, reqOrg, org, accountOwners, billType);
            isCkSuccess = ckOutOwnerRes.getIsVaild();
            if (!isCkSuccess) {
                // 工具类返回的错误信息
                String errMsg = ckOutOwnerRes.getValResult();
                this.addErrorMessage(dataEntity, errMsg);
                return false;
            }
        } else {
            // 库存类型。
            GeneralValResultInfo ckInvTypeRes = ImptValidateHelper.checkInvType(invType);
            isCkSuccess = ckInvTypeRes.getIsVaild();
            if (!isCkSuccess) {
                // 工具类返回的错误信息
                String errMsg = ckInvTypeRes.getValResult();
                this.addErrorMessage(dataEntity, errMsg);
                return false;
            }

            // 库存状态。
            GeneralValResultInfo ckInvStatusRes = ImptValidateHelper.checkInvStatus(invStatus);
            isCkSuccess = ckInvStatusRes.getIsVaild();
            if (!isCkSuccess) {
                // 工具类返回的错误信息
                String errMsg = ckInvStatusRes.getValResult();
                this.addErrorMessage(dataEntity, errMsg);
                return false;
            }

            // 货主。
            GeneralValResultInfo ckOwnerResult = ImptValidateHelper.checkOwner(billObj, ownerType, owner, reqOrg, org, accountOwners, billType);
            isCkSuccess = ckOwnerResult.getIsVaild();
            if (!isCkSuccess) {
                // 工具类返回的错误信息
                String errMsg = ckOwnerResult.getValResult();
                this.addErrorMessage(dataEntity, errMsg);
                return false;
            }

            // 出库库存类型。
            GeneralValResultInfo ckOutInvTypeRes = ImptValidateHelper.checkInvType(outInvType);
            isCkSuccess = ckOutInvTypeRes.getIsVaild();
            if (!isCkSuccess) {
                // 工具类返回的错误信息
                String errMsg = ckOutInvTypeRes.getValResult();
                this.addErrorMessage(dataEntity, errMsg);
                return false;
            }

            // 出库库存状态。
            GeneralValResultInfo ckOutInvStatusRes = ImptValidateHelper.checkInvStatus(outInvStatus);
            isCkSuccess = ckOutInvStatusRes.getIsVaild();
            if (!isCkSuccess) {
                // 工具类返回的错误信息
                String errMsg = ckOutInvStatusRes.getValResult();
                this.addErrorMessage(dataEntity, errMsg);
                return false;
            }

            // For direct transfer bills the outbound owner is checked against the outbound
            // organisation; the reassignment comes after the inbound owner check so that one still
            // uses the bill's organisation.
            if ("im_transdirbill".equals(billType)) {
                org = billObj.getDynamicObject("outorg");
            }
            // 出库货主。
            GeneralValResultInfo ckOutOwnerRes = ImptValidateHelper.checkOwner(billObj, outOwnerType, outOwner, reqOrg, org, accountOwners, billType);
            isCkSuccess = ckOutOwnerRes.getIsVaild();
            if (!isCkSuccess) {
                // 工具类返回的错误信息
                String errMsg = ckOutOwnerRes.getValResult();
                this.addErrorMessage(dataEntity, errMsg);
                return false;
            }
        }
        return true;
    }

    /**
     * 对仓库对应的货位进行校验。
     * @param dataEntity 导入数据行。
     * @param entryObj 单据分录。
     * @param warehouse 仓库。
     * @param locationField 货位字段。
     * @return 校验结果。
     */
    protected boolean checkLocationOfWh(ExtendedDataEntity dataEntity, DynamicObject entryObj, DynamicObject warehouse, String locationField) {
        // locationField selects which location field is checked, letting the same method handle
        // both location.id and inlocation.id against their warehouse.
        GeneralValResultInfo checkLocatResult = ImptValidateHelper.checkLocation(entryObj, warehouse, locationField);
        Boolean isCkSuccess = checkLocatResult.getIsVaild();
        if (!isCkSuccess) {
            // 工具类返回的错误信息。
            String errMsg = checkLocatResult.getValResult();
            this.addErrorMessage(dataEntity, errMsg);
            return false;
        }
        return true;
    }

    /**
     * 导入数据业务性校验。
     * @param orgIds 当前用户有权限的库存组织id。
     * @param imptDataEntities 待校验数据。
     * @param materialToBaseUnit 物料基本单位。
     * @param useAuxptyMaterials 启用辅助属性的物料。
     * @param billBizTypeKeys 单据与业务类型id。
     * @param billToTransceiver 单据的收发货对象信息。
     */
    private void checkImptDataDetails(Set<Long> orgIds, List<ExtendedDataEntity> imptDataEntities,
                                      Map<Long, Long> materialToBaseUnit, Set<Long> useAuxptyMaterials,
                                      Set<String> billBizTypeKeys, Map<Long, String> billToTransceiver) {

        // 单据与业务类型关联的盘点方案id。
        Map<String, List<Long>> billBizTypeToInvschemes = ImptDataSourceHelper.getBillBizTypeToInvschemes(billBizTypeKeys);

        // 获取各库存组织的仓库数据。
        Map<Long, Set<Long>> warehouseData = ImptDataSourceHelper.getOrgToWarehouses(orgIds);

        // 物料按固定换算率换算后的单位集合。
        Map<Long, Set<Long>> materialToUnits = ImptDataSourceHelper.getFixedConvertTypeUnits(materialToBaseUnit);

        // 各库存组织的核算组织。
        Map<Long, List<Object>> orgToAccountOwners = ImptDataSourceHelper.getOrgToAccountOwners(orgIds);

        // 已启用辅助属性的物料的辅助属性信息。
        Map<String, Object> proKeyToAuxInfo = ImptDataSourceHelper.getMaterialToAuxptys(useAuxptyMaterials);

        // 已启用辅助属性的物料的辅助属性数量。
        Map<Long, Integer> materialToAuxptySize = (Map<Long, Integer>) proKeyToAuxInfo.get("materialToAuxptySize");
        // 已启用辅助属性的物料的辅助属性设置信息。
        Map<Long, List<Map<String, Object>>> materialToAuxSetup = (Map<Long, List<Map<String, Object>>>) proKeyToAuxInfo.get("materialToAuxSetup");

        // 单据类型。
        String billType = this.getDataEntities()[0].getDataEntity().getDataEntityType().getName();
        // 货位字段。
        String location = "location.id";

        // 以单据为维度，校验导入数据的业务合理性。
        for(ExtendedDataEntity dataEntity : imptDataEntities) {

            // 导入数据。
            DynamicObject billObj = dataEntity.getDataEntity();
            // 单据id。
            Long billId = billObj.getLong("id");

            // 当前单据中的收发货对象字段值。
            String transceiver = billToTransceiver.get(billId);

            // 单据所在库存组织
            DynamicObject org = billObj.getDynamicObject("org");
            // A bill without an organisation uses id 0, so the warehouse and accounting-owner
            // lookups below use key 0.
            Long orgId = org == null ? 0L : org.getLong("id");

            // 业务类型。
            Long bizTypeId = billObj.get("biztype") == null ? 0L : billObj.getLong("biztype.id");
            // Built the same way as the keys collected in validate, so the count schemes
            // configured for this bill type and business type can be found.
            String billBizTypeKey = billType + '.' + bizTypeId;
            // 此单据、业务类型对应的配置中，由单据盘点方案id组成的集合。
            List<Long> invschemes = billBizTypeToInvschemes.get(billBizTypeKey);
            // 盘点方案
            DynamicObject invscheme = billObj.getDynamicObject("invscheme");
            // 若当前不是初始化单据，则需校验盘点方案。
            if (!"im_initbill".equals(billType)) {
                // 盘点方案。
                GeneralValResultInfo ckInvschemeRes = ImptValidateHelper.checkInvschemes(invscheme, invschemes);
                // Initial bills skip the count-scheme check; for other types a failure moves on to
                // the next bill without checking its department or entries.
                boolean isCkSuccess = ckInvschemeRes.getIsVaild();
                if (!isCkSuccess) {
                    String errMsg = ckInvschemeRes.getValResult();
                    this.addErrorMessage(dataEntity, errMsg);
                    continue;
                }
            }

            // 部门。
            GeneralValResultInfo ckDeptResult = ImptValidateHelper.checkDept(billObj, null);
            // A failed department check also skips all entry checks for this bill.
            boolean isCkSuccess = ckDeptResult.getIsVaild();
            if (!isCkSuccess) {
                String errMsg = ckDeptResult.getValResult();
                this.addErrorMessage(dataEntity, errMsg);
                continue;
            }

            // 此库存组织下的仓库id。
            Set<Long> warehouseIds = warehouseData.get(orgId);
            // 仓库在途下收货方库存组织的仓库数据。
            Map<String, Object> transParams = this.getTransWarehouseIds(warehouseData, billType, billObj, warehouseIds);
            // 入库仓库需校验的仓库id集合及对应库存组织。
            Set<Long> transWarehouseIds = (Set<Long>) transParams.get("transWarehouseIds");
            // transOrg and transWarehouseIds are used only when checking the inbound warehouse of
            // transfer-out bills.
            DynamicObject transOrg = (DynamicObject) transParams.get("transOrg");

            // 核算组织。
            List<Object> accountOwners = orgToAccountOwners.get(orgId);
            // 标志是否中断了分录的校验流程。
            boolean isNext = false;
            // 分录集合
            DynamicObjectCollection billEntrys = billObj.getDynamicObjectCollection("billentry");
            // Any break below leaves the rest of this bill's entries unchecked, while the outer
            // loop still goes on with the next bill.
            for (DynamicObject entryObj : billEntrys) {

                // 物料库存信息。
                DynamicObject materialInvInfo = entryObj.getDynamicObject("material");
                // Entries without a material are skipped, as in the first pass.
                if (materialInvInfo == null) {
                    continue;
                }
                // 物料。
                DynamicObject materialObj = materialInvInfo.getDynamicObject("masterid");
                // 物料id。
                Long materialId = materialObj.getLong("id");
                // 出入库单位Id。
                Long unitId = entryObj.get("unit") == null ? 0L : entryObj.getLong("unit.id");
                // 物料按固定换算率换算后的单位集合。
                Set<Long> fixedConvUnits = materialToUnits.get(materialId);
                // 主数量。
                BigDecimal qty = entryObj.getBigDecimal("qty");
                // 辅数量。
                BigDecimal qtyunit2nd = entryObj.getBigDecimal("qtyunit2nd");
                // 是否跳过此单据剩余分录的校验。
                boolean isBreak = false;

                // 辅助属性。
                Map<String, Object> checkAuxResult = ImptValidateHelper.checkAuxpty(entryObj, proKeyToAuxInfo, materialToAuxptySize, materialToAuxSetup);
                // An auxiliary failure adds its message, but only when the helper sets isPBreak
                // does it stop this bill's entries; otherwise the unit and later checks still run
                // for this entry.
                if (!(Boolean) checkAuxResult.get("isSuccess")) {
                    // 是否跳过此单据剩余分录的校验。
                    isBreak = (Boolean) checkAuxResult.get("isPBreak");
                    // 是否中断此导入数据行的校验，继续校验下一导入数据。
                    isNext = (Boolean) checkAuxResult.get("isNext");
                    // The helper's message is turned into text with String.valueOf before it is
                    // recorded.
                    String errMsg = String.valueOf(checkAuxResult.get("errMsg"));
                    this.addErrorMessage(dataEntity, errMsg);
                }

                // 需跳过时，中断此单据分录的校验。
                if (isBreak) {
                    // Stops this bill's entries when the auxiliary check asked to skip them.
                    break;
                }

                // 单位。
                GeneralValResultInfo checkUnitResult = ImptValidateHelper.checkUnit(fixedConvUnits, unitId);
                // fixedConvUnits is null when the material has no entry in materialToUnits, and
                // the helper receives it that way.
                isCkSuccess = checkUnitResult.getIsVaild();
                if (!isCkSuccess) {
                    String errMsg = checkUnitResult.getValResult();
                    this.addErrorMessage(dataEntity, errMsg);
                    isNext = true;
                    break;
                }

                // 基本数量、辅助数量。
                GeneralValResultInfo checkQtyResult = ImptValidateHelper.checkQty(qty, qtyunit2nd);
                isCkSuccess = checkQtyResult.getIsVaild();
                if (!isCkSuccess) {
                    String errMsg = checkQtyResult.getValResult();
                    this.addErrorMessage(dataEntity, errMsg);
                    isNext = true;
                    break;
                }

                // 库存类型、库存状态、货主、出库库存类型、出库库存状态、出库货主。
                isCkSuccess = this.checkByTransceiver(dataEntity, entryObj, accountOwners, transceiver, billType);
                if (!isCkSuccess) {
                    isNext = true;
                    break;
                }

                // 仓库。
                DynamicObject warehouse = entryObj.getDynamicObject("warehouse");
                // The entry's warehouse is checked against the warehouses loaded for the bill's
                // own organisation.
                isCkSuccess = this.checkWarehouse(dataEntity, entryObj, warehouseIds, warehouse, org);
                // 若仓库不合理，则直接进行下一单据的导入校验。
                if (!isCkSuccess) {
                    isNext = true;
                    break;
                }

                // 货位。
                isCkSuccess = this.checkLocationOfWh(dataEntity, entryObj, warehouse, location);
                if (!isCkSuccess) {
                    isNext = true;
                    break;
                }

                // 若单据为销售出库单，则需要对对应的入库仓库、入库货位进行校验。
                if ("im_saloutbill".equals(billType)) {
                    // 入库仓库。
                    DynamicObject inWarehouse = entryObj.getDynamicObject("inwarehouse");
                    // Sales-out bills check the inbound warehouse against the same organisation's
                    // warehouses, then its inbound location.
                    isCkSuccess = this.checkWarehouse(dataEntity, entryObj, warehouseIds, inWarehouse, org);
                    // 若仓库不合理，则直接进行下一单据的导入校验。
                    if (!isCkSuccess) {
                        isNext = true;
                        break;
                    }
                    // 入库货位。
                    isCkSuccess = this.checkLocationOfWh(dataEntity, entryObj, inWarehouse, "inlocation.id");
                    if (!isCkSuccess) {
                        isNext = true;
                        break;
                    }
                }

                // 若单据为库存调拨出库单，则需要对对应的入库仓库、入库货位进行校验。
                if ("im_transoutbill".equals(billType)) {
                    // 入库仓库。
                    DynamicObject inWarehouse = entryObj.getDynamicObject("inwarehouse");
                    // Transfer-out bills check the inbound warehouse against the set chosen by
                    // getTransWarehouseIds; when transit is neither "A" nor "B" that set is empty,
                    // so any enabled, audited inbound warehouse fails.
                    isCkSuccess = this.checkWarehouse(dataEntity, entryObj, transWarehouseIds, inWarehouse, transOrg);
                    // 若仓库不合理，则直接进行下一单据的导入校验。
                    if (!isCkSuccess) {
                        isNext = true;
                        break;
                    }
                    // 入库货位。
                    isCkSuccess = this.checkLocationOfWh(dataEntity, entryObj, inWarehouse, "inlocation.id");
                    if (!isCkSuccess) {
                        isNext = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Chooses the warehouse set and organisation for a transfer-out bill's inbound warehouse,
     * returned under the keys transWarehouseIds and transOrg.
     */
    private Map<String, Object> getTransWarehouseIds(Map<Long, Set<Long>> warehouseData, String billType,
                                                     DynamicObject billObj, Set<Long> warehouseIds) {
        Map<String, Object> param = new HashMap<>(8);
        Set<Long> transWarehouseIds = new HashSet<>(16);
        DynamicObject org = billObj.getDynamicObject("org");
        if ("im_transoutbill"
                .equals(billType)) {
            String transit = billObj.getString("transit");
            // Transit "B" uses the inbound organisation's warehouses, for example inorg id 5 gives
            // warehouseData.get(5L); a missing inbound organisation uses id 0, and an absent key
            // yields null, which checkWarehouse treats as not containing the warehouse.
            if ("B".equals(transit)) {
                DynamicObject inOrg = billObj.getDynamicObject("inorg");
                org = inOrg;
                Long inOrgId = inOrg == null ? 0L : inOrg.getLong("id");
                transWarehouseIds = warehouseData.get(inOrgId);
            } else if ("A".equals(transit)) {
                // Transit "A" reuses the bill organisation's warehouse set and keeps the bill
                // organisation.
                transWarehouseIds = warehouseIds;
            }
        }
        // For other bill types, or other transit values, the result is an empty set with the
        // bill's own organisation.
        param.put("transWarehouseIds", transWarehouseIds);
        param.put("transOrg", org);
        return param;
    }

    /**
     * 对保质期明细中的日期进行处理。
     * @param dataEntity 导入数据。
     * @param entryObj 单据分录。
     * @param materialInvInfo 物料库存信息。
     * @return 验证结果。
     */
    private Map<String, Object> shelflifeHandle(ExtendedDataEntity dataEntity, DynamicObject entryObj, DynamicObject materialInvInfo) {
        // Left empty when the dates are acceptable; on failure it gets the same three keys that
        // checkBillEntryBasic returns, so the caller can return it as its own result.
        Map<String, Object> checkEntryResult = new HashMap<>(16);
        // 物料。
        DynamicObject materialObj = materialInvInfo.getDynamicObject("masterid");
        // 物料编码。
        String materialNum = materialObj.getString("number");
        // 生产日期。
        Date producedate = (Date) entryObj.get("producedate");
        // 到期日期。
        Date expirydate = (Date) entryObj.get("expirydate");
        // 保质期单位。
        String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
        // 计算方向。
        String caldirec = materialInvInfo.getString("caldirection");
        // A blank calculation direction is treated as mutual calculation.
        caldirec = StringUtils.isBlank(caldirec) ? CalDirectionEnum.CALBOTH.getValue() : caldirec;
        // 保质期。
        int shelflife = materialInvInfo.getInt("shelflife");
        // 计算到期日期方式。
        String calculationForEndDate = materialInvInfo.getString("calculationforenddate");

        // 计算方向为不计算。
        if (caldirec.equals(CalDirectionEnum.CALNONE.getValue())) {
            // 生产日期、到期日期不可为空。
            if (producedate == null || expirydate == null) {
                // With no calculation, both dates must be imported because neither can be derived.
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编码为%s的物料已开启保质期管理，计算方向为互不计算，生产日期和到期日期不允许为空。", "InvBillImptShelflifeDateErr_0", "scmc-im-opplugin"), materialNum));
                checkEntryResult.put("isSuccess", Boolean.FALSE);
                checkEntryResult.put("materialToBaseUnit", new HashMap<Long, Long>(16));
                checkEntryResult.put("useAuxptyMaterials", new HashSet<Long>(16));
                return checkEntryResult;
            }
        // 相互计算。
        } else if (caldirec.equals(CalDirectionEnum.CALBOTH.getValue())) {
            // 生产日期与到期日期二者必须存在一个。
            if (producedate == null && expirydate == null) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编码为%s的物料已开启保质期管理，计算方向为相互计算，生产日期或到期日期不允许为空。", "InvBillImptShelflifeDateErr_1", "scmc-im-opplugin"), materialNum));
                checkEntryResult.put("isSuccess", Boolean.FALSE);
                checkEntryResult.put("materialToBaseUnit", new HashMap<Long, Long>(16));
                checkEntryResult.put("useAuxptyMaterials", new HashSet<Long>(16));
                return checkEntryResult;
            // 二者有其一，则根据保质期等参数计算另一个值。
            } else if (producedate != null) {
                // When a production date is given, the expiry date is always derived from it,
                // replacing any imported expiry date; for example shelflife 12 is added to the
                // production date in the material's shelf-life unit.
                Date expiryDate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, producedate, calculationForEndDate);
                entryObj.set("expirydate", expiryDate);
            } else if (expirydate != null) {
                // Only when no production date was given is it derived backwards from the expiry
                // date, by passing the negated shelf life, for example 12 becomes -12.
                Date produceDate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, -shelflife, expirydate, calculationForEndDate);
                entryObj.set("producedate", produceDate);
            }
        } else if (caldirec.equals(CalDirectionEnum.CALENDDATE.getValue())) {
            // 生产日期不可为空。
            if (producedate == null) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编码为%s的物料已开启保质期管理，计算方向为按生产日计算到期日，生产日期不允许为空。", "InvBillImptShelflifeDateErr_2", "scmc-im-opplugin"), materialNum));
                checkEntryResult.put("isSuccess", Boolean.FALSE);
                checkEntryResult.put("materialToBaseUnit", new HashMap<Long, Long>(16));
                checkEntryResult.put("useAuxptyMaterials", new HashSet<Long>(16));
                return checkEntryResult;
            }
            if (expirydate == null) {
                // In this direction an imported expiry date is kept; it is derived from the
                // production date only when missing.
                expirydate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, producedate, calculationForEndDate);
                entryObj.set("expirydate", expirydate);
            }
        } else if (caldirec.equals(CalDirectionEnum.CALSTARTDATE.getValue())) {
            // 到期日期不可为空。
            if (expirydate == null) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编码为%s的物料已开启保质期管理，计算方向为按到期日计算生产日，到期日期不允许为空。", "InvBillImptShelflifeDateErr_3", "scmc-im-opplugin"), materialNum));
                checkEntryResult.put("isSuccess", Boolean.FALSE);
                checkEntryResult.put("materialToBaseUnit", new HashMap<Long, Long>(16));
                checkEntryResult.put("useAuxptyMaterials", new HashSet<Long>(16));
                return checkEntryResult;
            }
            if (producedate == null) {
                // In this direction an imported production date is kept; it is derived from the
                // expiry date with the negated shelf life only when missing.
                producedate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, -shelflife, expirydate, calculationForEndDate);
                entryObj.set("producedate", producedate);
            }
        }

        // Both dates are read back from the entry because derived values were written there, some
        // under other local names, so the locals could still hold null.
        producedate = (Date) entryObj.get("producedate");
        expirydate = (Date) entryObj.get("expirydate");
        // 生产日期不可大于到期日期。
        if (producedate.after(expirydate)) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("生产日期不能大于到期日期。", "InvBillImptValidateCkProLtExpiryErr", "scmc-im-opplugin")));
            checkEntryResult.put("isSuccess", Boolean.FALSE);
            checkEntryResult.put("materialToBaseUnit", new HashMap<Long, Long>(16));
            checkEntryResult.put("useAuxptyMaterials", new HashSet<Long>(16));
        }
        // Returns an empty map when no check failed, which the caller reads as success.
        return checkEntryResult;
    }

}
