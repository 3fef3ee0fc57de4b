/*
 * Validates imported inventory count bills and fills in the derived quantities on their entry
 * rows. validate() acts only on bills whose billcretype is "1". For each one it records the org,
 * runs the header checks, then reloadBill loads the stored im_invcountbill and walks stored and
 * imported entries pairwise by index: it checks each row and recomputes base, auxiliary, check,
 * gain and loss quantities on the imported row. Every check writes into one
 * ValidateResultCollection keyed by bill id, and a bill whose gathered result is invalid gets an
 * error message. Org lookups for operator groups and departments are cached in fields across the
 * bills of one run.
 */
package kd.scmc.im.validator.improt.count;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.sbd.enums.UnitConvertDirEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.BillQtyAndUnitHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.business.helper.importdata.ImptDataSourceHelper;
import kd.scmc.im.business.helper.importdata.ImptValidateHelper;
import kd.scmc.im.business.pojo.ValidateResult;
import kd.scmc.im.business.pojo.ValidateResultCollection;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.enums.PrecisionAccountEnum;

/**
 * 盘点表引入校验
 *
 */
public class InvCountImptValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(InvCountImptValidator.class);

    /**
     * Cache of operator group id to member ids, keyed by "orgId_groupType"; filled lazily by
     * getOrgOperatorGroupMapping and kept for later bills of the same org.
     */
    private Map<String, Map<Long, Set<Long>>> orgOperatorGroupMapping = new HashMap<>(16);
    /**
     * Org id to department ids; rebuilt by getOrgDeptMapping whenever orgIds holds an org that
     * this map has no key for.
     */
    private Map<Long, List<Long>> orgDeptMapping;
    /**
     * Orgs of the bills seen so far; cacheOrgIds adds to it and getOrgDeptMapping fetches
     * departments for all of them at once.
     */
    private Set<Long> orgIds = new HashSet<>(16);

    /**
     * Only bills with this creation type are checked; bills with any other value pass through
     * validate() untouched.
     */
    private static final String BILLCRETYPE_IMPORT = "1";
    /**
     * Operator group type passed to the operator-group lookup and required of the checker and
     * second checker.
     */
    private static final String operatorGrpType = "KCZ";

    /**
     * Auxiliary-unit quantity fields, including their gain, loss and book values, that are cleared
     * on an imported row whose material has no auxiliary unit.
     */
    protected static final List<String> removeList = Arrays.asList("qtyunit2nd", "checkqtyunit2nd", "qty2ndacc", "adjustqtyunit2nd", "gainqty2nd", "lossqty2nd");
    /**
     * Check quantity fields that are cleared on an imported row when the stored bill does not
     * enable check.
     */
    protected static final List<String> removeCheckQtyList = Arrays.asList("checkqty", "checkbaseqty", "checkqtyunit2nd");

    private static final String configValue = "2";

    private static final String enableStatus = "1";
    private static final String STATUS = "C";
    private static final String trackStatus = "0";

    @Override
    public void validate() {

        // A single collection serves every bill in the batch; results are keyed by bill id, so
        // each bill's errors stay separate.
        ValidateResultCollection validateResults = new ValidateResultCollection();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billObj = dataEntity.getDataEntity();
            String billCreType = billObj.getString("billcretype");
            if (BILLCRETYPE_IMPORT.equals(billCreType)) {
                // cacheOrgIds must come before checkHeader, because checkDept calls
                // getOrgDeptMapping, which only covers orgs already in orgIds.
                cacheOrgIds(billObj);
                checkHeader(billObj, validateResults);
                reloadBill(billObj, validateResults);

                // Gathers every result added under this bill's id by the header and entry checks
                // above.
                ValidateResult validateResult = validateResults.getValidateResult(billObj.getPkValue().toString());
                log.info("盘点表引入结果：validateResult：" + validateResult);
                if (!validateResult.getIsVaild()) {
                    // All collected messages for the bill are joined into one error through the
                    // toString of the result list.
                    this.addErrorMessage(dataEntity, validateResult.getValResults().toString());
                }
            }
        }
    }

    private void reloadBill(DynamicObject billObj, ValidateResultCollection validateResults) {

        Object id = billObj.getPkValue();
        // The stored copy of the same bill supplies the book values, units and enablecheck flag;
        // the imported model only supplies the entered values.
        DynamicObject invcountBill = BusinessDataServiceHelper.loadSingle(id, "im_invcountbill");
        Boolean enableCheck = (Boolean) invcountBill.get("enablecheck");

        DynamicObjectCollection loadEntrys = invcountBill.getDynamicObjectCollection("billentry");
        DynamicObjectCollection modelEntrys = billObj.getDynamicObjectCollection("billentry");
        // Only indexes present in both lists are visited. For example, with 5 stored rows and 3
        // imported rows only indexes 0 to 2 are processed, and the extra stored rows are neither
        // checked nor recomputed.
        int resetEntrySize = loadEntrys.size() > modelEntrys.size() ? modelEntrys.size() : loadEntrys.size();

        // Rows are paired purely by position, so imported row i is compared with and computed
        // against stored row i.
        for (int i = 0; i < resetEntrySize; i++) {
            DynamicObject modelEntry = modelEntrys.get(i);
            DynamicObject loadEntry = loadEntrys.get(i);
            checkEntry(billObj, modelEntry, validateResults);
            checkEntryDate(billObj, modelEntry, validateResults);
            checkLoadConfigCodeAndTrackNum(billObj, loadEntry, modelEntry, validateResults);
            // Quantities are derived first and only then cleared by removeQty2nd, so clearing
            // auxiliary or check fields always wins over any value derived for them.
            handleGainAndLoseQty(loadEntry, modelEntry, enableCheck);
            removeQty2nd(modelEntry, enableCheck);
        }

    }

    /**
     * Despite the parameter name, this receives the imported row, and the clearing happens there;
     * a row whose material cannot be resolved keeps all its fields.
     */
    private void removeQty2nd(DynamicObject loadEntry, boolean enableCheck) {
        DynamicObject materialInvInfo = loadEntry.getDynamicObject("material");
        DynamicObject material = MaterialHelper.getMaterialByMatBiz(materialInvInfo);
        if (material == null) {
            return;
        }
        DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");

        if (auxptyUnit == null) {
            for (String field : removeList) {
                loadEntry.set(field, null);
            }
        }

        if (!enableCheck) {
            for (String field : removeCheckQtyList) {
                loadEntry.set(field, null);
            }
        }
    }

    /**
     * Recomputes one row's base, auxiliary and check quantities and its gain and loss from
     * whichever of qty, qtyunit2nd, checkqty and checkqtyunit2nd the import filled. Units and book
     * values come from the stored row, loadEntry, while quantities are read from and written to
     * the imported row, entryObj. A zero counts as "not entered".
     */
    private void handleGainAndLoseQty(DynamicObject loadEntry, DynamicObject entryObj, Boolean enableCheck) {
        DynamicObject materialInvInfo = loadEntry.getDynamicObject("material");
        DynamicObject material = MaterialHelper.getMaterialByMatBiz(materialInvInfo);
        if (material == null) {
            return;
        }
        DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
        DynamicObject unit = loadEntry.getDynamicObject("unit");
        String unitConvertDir = material.getString("unitconvertdir");
        DynamicObject unit2nd = loadEntry.getDynamicObject("unit2nd");

        // The stored row's base unit is preferred; the material's base unit is the fallback.
        DynamicObject baseunit = loadEntry.getDynamicObject("baseunit");
        if (baseunit == null) {
            baseunit = material.getDynamicObject("baseunit");
        }
        //主计量
        if (unit == null) {
            // An empty unit is filled from the material's inventory unit on the imported row,
            // before the rates are computed from it.
            unit = materialInvInfo.getDynamicObject("inventoryunit");
            // The filled-in unit is also written back to the imported row, so it is saved with the
            // bill.
            entryObj.set("unit", unit);
        }
        // Three rates for the same material: auxiliary unit to base unit, main unit to base unit,
        // and main unit to auxiliary unit. A missing unit is passed as null to the helper.
        BigDecimal unit2ndRate = BillQtyAndUnitHelper.getUnitRateConv(((Long) material.getPkValue()),
                unit2nd == null ? null : ((Long) unit2nd.getPkValue()), (Long) baseunit.getPkValue());
        BigDecimal baseunitRate = BillQtyAndUnitHelper.getUnitRateConv(((Long) material.getPkValue()),
                unit == null ? null : ((Long) unit.getPkValue()), (Long) baseunit.getPkValue());
        BigDecimal unitUnit2ndRate = BillQtyAndUnitHelper.getUnitRateConv(((Long) material.getPkValue()),
                unit == null ? null : ((Long) unit.getPkValue()), unit2nd == null ? null : ((Long) unit2nd.getPkValue()));

        //都未填入
        BigDecimal qty = (BigDecimal) entryObj.get("qty");
        BigDecimal qtyunit2nd = (BigDecimal) entryObj.get("qtyunit2nd");
        BigDecimal checkqty = (BigDecimal) entryObj.get("checkqty");
        BigDecimal checkqtyunit2nd = (BigDecimal) entryObj.get("checkqtyunit2nd");

        // Nothing entered at all: gain and loss are computed from zero counts. qty is zero here,
        // and BigDecimal.ZERO is used for the base figures; when check is enabled,
        // changeGainAndLossQtly uses the check fields instead.
        if (qtyIsNull(qty) && qtyIsNull(qtyunit2nd) && qtyIsNull(checkqty) && qtyIsNull(checkqtyunit2nd)) {

            changeGainAndLossQtly(qty, entryObj, "qtyacc", "gainqty", "lossqty", "adjustqty", "checkqty", enableCheck, loadEntry);
            changeGainAndLossQtly(BigDecimal.ZERO, entryObj, "baseqtyacc", "basegainqty", "baselossqty", "adjustbaseqty", "checkbaseqty", enableCheck, loadEntry);
            if (auxptyUnit != null) {
                changeGainAndLossQtly(qtyunit2nd, entryObj, "qty2ndacc", "gainqty2nd", "lossqty2nd", "adjustqtyunit2nd", "checkqtyunit2nd", enableCheck, loadEntry);
            }

            return;
        }
        //盘点数量、台账数量均填入
        else if (!qtyIsNull(qty) && !qtyIsNull(qtyunit2nd) && !qtyIsNull(checkqty) && !qtyIsNull(checkqtyunit2nd)) {

            BigDecimal baseqty = qty.multiply(baseunitRate);
            entryObj.set("baseqty", baseqty);
            BigDecimal checkBaseqty = checkqty.multiply(baseunitRate);
            entryObj.set("checkbaseqty", checkBaseqty);

            changeGainAndLossQtly(qty, entryObj, "qtyacc", "gainqty", "lossqty", "adjustqty", "checkqty", enableCheck, loadEntry);
            changeGainAndLossQtly(baseqty, entryObj, "baseqtyacc", "basegainqty", "baselossqty", "adjustbaseqty", "checkbaseqty", enableCheck, loadEntry);
            if (auxptyUnit != null) {
                changeGainAndLossQtly(qtyunit2nd, entryObj, "qty2ndacc", "gainqty2nd", "lossqty2nd", "adjustqtyunit2nd", "checkqtyunit2nd", enableCheck, loadEntry);
            }

            return;
        }

        //确认盘点数均未填入
        if (qtyIsNull(qty) && qtyIsNull(qtyunit2nd)) {
            // Without check, check values play no part in gain or loss, so nothing is derived.
            if (!enableCheck) {
                return;
            }
            if (!qtyIsNull(checkqty) && !qtyIsNull(checkqtyunit2nd)) {

                changeGainAndLossQtly(qty, entryObj, "qtyacc", "gainqty", "lossqty", "adjustqty", "checkqty", enableCheck, loadEntry);
                // qty is zero on this path, so baseqty always becomes zero here.
                BigDecimal baseqty = qty.multiply(baseunitRate);
                entryObj.set("baseqty", baseqty);
                BigDecimal checkBaseqty = checkqty.multiply(baseunitRate);
                entryObj.set("checkbaseqty", checkBaseqty);

                changeGainAndLossQtly(baseqty, entryObj, "baseqtyacc", "basegainqty", "baselossqty", "adjustbaseqty", "checkbaseqty", enableCheck, loadEntry);
                if (auxptyUnit != null) {
                    changeGainAndLossQtly(qtyunit2nd, entryObj, "qty2ndacc", "gainqty2nd", "lossqty2nd", "adjustqtyunit2nd", "checkqtyunit2nd", enableCheck, loadEntry);
                }

            } else if (!qtyIsNull(checkqty)) {

                // Only checkqty was entered; its base and auxiliary counterparts are derived from
                // it.
                calCheck2ndQty(entryObj, baseunitRate, unitConvertDir, unitUnit2ndRate, enableCheck, loadEntry);
            } else {

                // Only checkqtyunit2nd can be non-zero here, because the all-zero case already
                // returned; the main and base check values are derived from it.
                calCheckQty(entryObj, unitConvertDir, unit, unit2ndRate, enableCheck, loadEntry, material, baseunit);
            }

        } else {

            if (!qtyIsNull(qty)) {

                // A main-unit count drives the base and auxiliary counts. The false flag lets
                // qtyChanged fill an empty qtyunit2nd.
                qtyChanged(entryObj, baseunitRate, unitConvertDir, unitUnit2ndRate, enableCheck, loadEntry, false);
                handleCheckQty(checkqty, checkqtyunit2nd, entryObj, unitConvertDir, unit, unit2ndRate, unitUnit2ndRate, enableCheck, loadEntry, material, baseunit, baseunitRate);

            } else {

                // Only the auxiliary count was entered, so the main and base counts are derived
                // from it, when the conversion direction allows.
                qty2ndChanged(entryObj, baseunitRate, unitConvertDir, unit, unit2ndRate, unitUnit2ndRate, enableCheck, loadEntry, material, baseunit);
                handleCheckQty(checkqty, checkqtyunit2nd, entryObj, unitConvertDir, unit, unit2ndRate, unitUnit2ndRate, enableCheck, loadEntry, material, baseunit, baseunitRate);

            }
        }

    }

    /**
     * Fills whichever check value is missing after the counts have been set. It does nothing
     * without check, or when both check values were entered.
     */
    private void handleCheckQty(BigDecimal checkqty, BigDecimal checkqtyunit2nd, DynamicObject entryObj, String unitConvertDir, DynamicObject unit, BigDecimal unit2ndRate, BigDecimal unitUnit2ndRate, Boolean enableCheck, DynamicObject loadEntry, DynamicObject material, DynamicObject baseunit, BigDecimal baseunitRate) {
        if (enableCheck) {
            if (!qtyIsNull(checkqty) && !qtyIsNull(checkqtyunit2nd)) {
                return;
            } else if (!qtyIsNull(checkqty)) {

                calCheck2ndQty(entryObj, baseunitRate, unitConvertDir, unitUnit2ndRate, enableCheck, loadEntry);

            } else {

                calCheckQty(entryObj, unitConvertDir, unit, unit2ndRate, enableCheck, loadEntry, material, baseunit);

            }
        }
    }

    /**
     * Zero means "not entered". compareTo ignores scale, so 0.00 counts as empty just as 0 does.
     */
    private boolean qtyIsNull(BigDecimal qty) {
        return qty.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * Derives checkbaseqty and checkqty from checkqtyunit2nd, but only when the material's
     * conversion direction allows auxiliary-to-inventory conversion; otherwise only the auxiliary
     * gain and loss are updated.
     */
    private void calCheckQty(DynamicObject entryObj, String unitConvertDir, DynamicObject unit, BigDecimal unit2ndRate, boolean enableCheck, DynamicObject loadEntry, DynamicObject material, DynamicObject baseunit) {
        DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");

        BigDecimal checkqtyunit2nd = (BigDecimal) entryObj.get("checkqtyunit2nd");
        BigDecimal qtyunit2nd = (BigDecimal) entryObj.get("qtyunit2nd");
        if (auxptyUnit != null) {
            changeGainAndLossQtly(qtyunit2nd, entryObj, "qty2ndacc", "gainqty2nd", "lossqty2nd", "adjustqtyunit2nd", "checkqtyunit2nd", enableCheck, loadEntry);
        }

        // Only these two directions allow converting the auxiliary quantity back to the main and
        // base units.
        boolean isConvert2nd = UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
                || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
        if (isConvert2nd) {

            // Example: a check count of 4 auxiliary units at an auxiliary-to-base rate of 6 gives
            // checkbaseqty 24.
            BigDecimal checkbaseqty = checkqtyunit2nd.multiply(unit2ndRate);
            entryObj.set("checkbaseqty", checkbaseqty);

            BigDecimal baseqty = (BigDecimal) entryObj.get("baseqty");
            changeGainAndLossQtly(baseqty, entryObj, "baseqtyacc", "basegainqty", "baselossqty", "adjustbaseqty", "checkbaseqty", enableCheck, loadEntry);

            // The main-to-base rate is fetched again here through BillUnitAndQtytHelper rather
            // than reusing baseunitRate.
            BigDecimal unitRate = BillUnitAndQtytHelper.getUnitRateConv(((Long) material.getPkValue()),
                    ((Long) unit.getPkValue()), (Long) baseunit.getPkValue());
            // A zero rate would make the division fail, and a zero base value leaves checkqty as
            // entered; in both cases the main-unit gain and loss are not recomputed.
            if (qtyIsNull(unitRate) || unitRate.compareTo(BigDecimal.ZERO) == 0 || checkbaseqty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            // Rounded to the unit's precision with its rounding mode. For example, 24 divided by a
            // rate of 12 at precision 2 gives 2.00.
            BigDecimal checkqty = checkbaseqty.divide(unitRate, unit.getInt("precision"),
                    PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));
            entryObj.set("checkqty", checkqty);

            BigDecimal qty = (BigDecimal) entryObj.get("qty");
            changeGainAndLossQtly(qty, entryObj, "qtyacc", "gainqty", "lossqty", "adjustqty", "checkqty", enableCheck, loadEntry);

        }

    }

    /**
     * Derives the check base value, and the auxiliary check value when the direction allows it,
     * from checkqty, then refreshes gain and loss for the main, base and auxiliary fields.
     */
    private void calCheck2ndQty(DynamicObject entryObj, BigDecimal baseunitRate, String unitConvertDir, BigDecimal unitUnit2ndRate, boolean enableCheck, DynamicObject loadEntry) {

        BigDecimal checkqty = (BigDecimal) entryObj.get("checkqty");
        if (!qtyIsNull(checkqty) && enableCheck) {
            entryObj.set("checkbaseqty", checkqty.multiply(baseunitRate));
        }

        BigDecimal qty = (BigDecimal) entryObj.get("qty");
        changeGainAndLossQtly(qty, entryObj, "qtyacc", "gainqty", "lossqty", "adjustqty", "checkqty", enableCheck, loadEntry);
        // baseqty is recomputed from the row's current qty, which is zero when called from the
        // branch where no count was entered.
        BigDecimal baseqty = qty.multiply(baseunitRate);
        entryObj.set("baseqty", baseqty);
        changeGainAndLossQtly(baseqty, entryObj, "baseqtyacc", "basegainqty", "baselossqty", "adjustbaseqty", "checkbaseqty", enableCheck, loadEntry);

        // These two directions allow converting the main quantity into the auxiliary one.
        boolean isConvert = UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
                || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
        if (isConvert) {

            BigDecimal checkqtyunit2nd = (BigDecimal) entryObj.get("checkqtyunit2nd");
            // An entered auxiliary check value is never overwritten; it is only filled when empty.
            if (!qtyIsNull(checkqty) && qtyIsNull(checkqtyunit2nd) && enableCheck) {
                entryObj.set("checkqtyunit2nd", checkqty.multiply(unitUnit2ndRate));
            }

            BigDecimal qtyunit2nd = (BigDecimal) entryObj.get("qtyunit2nd");
            changeGainAndLossQtly(qtyunit2nd, entryObj, "qty2ndacc", "gainqty2nd", "lossqty2nd", "adjustqtyunit2nd", "checkqtyunit2nd", enableCheck, loadEntry);
        }

    }

    /**
     * Handles a row where only the auxiliary count was entered. The auxiliary gain and loss are
     * set first, then the main and base values are derived from it when the direction permits.
     */
    private void qty2ndChanged(DynamicObject entryObj, BigDecimal baseunitRate, String unitConvertDir,
                               DynamicObject unit, BigDecimal unit2ndRate, BigDecimal unitUnit2ndRate, boolean enableCheck, DynamicObject loadEntry, DynamicObject material, DynamicObject baseunit) {

        BigDecimal qtyunit2nd = (BigDecimal) entryObj.get("qtyunit2nd");
        changeGainAndLossQtly(qtyunit2nd, entryObj, "qty2ndacc", "gainqty2nd", "lossqty2nd", "adjustqtyunit2nd", "checkqtyunit2nd", enableCheck, loadEntry);

        boolean isConvert2nd = UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
                || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
        if (isConvert2nd) {
            // Example: 5 auxiliary units at a rate of 10 give baseqty 50.
            BigDecimal baseqty = qtyunit2nd.multiply(unit2ndRate);
            entryObj.set("baseqty", baseqty);

            BigDecimal unitRate = BillUnitAndQtytHelper.getUnitRateConv(((Long) material.getPkValue()),
                    ((Long) unit.getPkValue()), (Long) baseunit.getPkValue());
            // A zero rate or zero base value stops here, leaving qty and the main and base gain
            // and loss as they were.
            if (qtyIsNull(unitRate) || unitRate.compareTo(BigDecimal.ZERO) == 0 || baseqty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            BigDecimal qty = baseqty.divide(unitRate, unit.getInt("precision"),
                    PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));
            entryObj.set("qty", qty);

            // Passing true keeps qtyChanged from rewriting the auxiliary fields, which were set
            // from the entered value at the top of this method.
            qtyChanged(entryObj, baseunitRate, unitConvertDir, unitUnit2ndRate, enableCheck, loadEntry, true);

        } else {
            // When the direction does not convert auxiliary to inventory, main and base gain and
            // loss are computed from a zero count, or from the check fields when check is enabled.
            changeGainAndLossQtly(BigDecimal.ZERO, entryObj, "qtyacc", "gainqty", "lossqty", "adjustqty", "checkqty", enableCheck, loadEntry);
            changeGainAndLossQtly(BigDecimal.ZERO, entryObj, "baseqtyacc", "basegainqty", "baselossqty", "adjustbaseqty", "checkbaseqty", enableCheck, loadEntry);
        }
    }

    /**
     * Derives the base count, and the check base count when check is enabled, from the main-unit
     * values, then sets gain and loss. Depending on the direction and the caller, it also fills an
     * empty auxiliary count.
     */
    private void qtyChanged(DynamicObject entryObj, BigDecimal baseunitRate, String unitConvertDir, BigDecimal unitUnit2ndRate,
                            boolean enableCheck, DynamicObject loadEntry, Boolean fromQty2ndChanged) {
        BigDecimal qty = (BigDecimal) entryObj.get("qty");
        BigDecimal checkqty = (BigDecimal) entryObj.get("checkqty");
        BigDecimal qtyunit2nd = (BigDecimal) entryObj.get("qtyunit2nd");
        BigDecimal checkqtyunit2nd = (BigDecimal) entryObj.get("checkqtyunit2nd");

        boolean isConvert = UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
                || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);

        // Example: qty 3 at a baseunitRate of 12 gives baseqty 36.
        BigDecimal baseqty = qty.multiply(baseunitRate);
        entryObj.set("baseqty", baseqty);

        if (enableCheck) {
            entryObj.set("checkbaseqty", checkqty.multiply(baseunitRate));
        }

        changeGainAndLossQtly(qty, entryObj, "qtyacc", "gainqty", "lossqty", "adjustqty", "checkqty", enableCheck, loadEntry);

        if (isConvert && !fromQty2ndChanged) {
            // An auxiliary count the user entered is kept; it is only filled when empty.
            if (qtyIsNull(qtyunit2nd)) {
                qtyunit2nd = qty.multiply(unitUnit2ndRate);
                entryObj.set("qtyunit2nd", qtyunit2nd);
            }
            if (qtyIsNull(checkqtyunit2nd) && enableCheck) {
                entryObj.set("checkqtyunit2nd", checkqty.multiply(unitUnit2ndRate));
            }
            changeGainAndLossQtly(qtyunit2nd, entryObj, "qty2ndacc", "gainqty2nd", "lossqty2nd", "adjustqtyunit2nd", "checkqtyunit2nd", enableCheck, loadEntry);
        }

        changeGainAndLossQtly(baseqty, entryObj, "baseqtyacc", "basegainqty", "baselossqty", "adjustbaseqty", "checkbaseqty", enableCheck, loadEntry);
    }

    /**
     * Sets gain or loss for one quantity family as the counted value minus the book value, where
     * the book value is acc plus adjust from the stored row. When check is enabled, the imported
     * check field replaces newValue, so check-enabled bills are judged on the check count.
     */
    private void changeGainAndLossQtly(BigDecimal newValue, DynamicObject entryObj, String accField, String gainField, String lossField, String adjustField, String checkField, Boolean enablecheck, DynamicObject loadEntry) {
        BigDecimal gainQty = BigDecimal.ZERO;
        BigDecimal lossQty = BigDecimal.ZERO;

        BigDecimal checkqty = (BigDecimal) entryObj.get(checkField);
        BigDecimal adjustqty = (BigDecimal) loadEntry.get(adjustField);
        BigDecimal acc = (BigDecimal) loadEntry.get(accField);
        BigDecimal countAcc = acc.add(adjustqty);
        if (enablecheck) {
            newValue = checkqty;
        }

        // Gain and loss start from the same signed difference; the checks below decide which field
        // receives it.
        gainQty = lossQty = newValue.subtract(acc).subtract(adjustqty);
        //监盘数量 - 账存数量 - 已盘调整数量
        if (newValue.compareTo(BigDecimal.ZERO) >= 0 && countAcc.compareTo(BigDecimal.ZERO) < 0) {
            entryObj.set(gainField, gainQty);
            entryObj.set(lossField, BigDecimal.ZERO);
        }
        if (newValue.compareTo(countAcc) >= 0 && countAcc.compareTo(BigDecimal.ZERO) >= 0) {
            entryObj.set(gainField, gainQty);
            entryObj.set(lossField, BigDecimal.ZERO);
        }
        if (newValue.compareTo(countAcc) < 0 && countAcc.compareTo(BigDecimal.ZERO) >= 0) {
            entryObj.set(gainField, BigDecimal.ZERO);
            entryObj.set(lossField, lossQty.abs());
        }
    }

    /**
     * 盘点单头校验
     *
     * @param billObj
     * @param validateResults
     */
    private void checkHeader(DynamicObject billObj, ValidateResultCollection validateResults) {
        checkOperator(billObj, validateResults);
        // The same routine checks both checker fields; the second one is skipped when check is
        // off.
        checkChecker(billObj, validateResults, "checker");
        checkChecker(billObj, validateResults, "checker2nd");
        checkDept(billObj, validateResults);
        checkComment(billObj, validateResults);
    }

    /**
     * 盘点单校验
     *
     * @param billObj
     * @param entryObj
     * @param validateResults
     */
    private void checkEntry(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
        checkEntryNumeric(billObj, entryObj, validateResults);
        checkEntryText(billObj, entryObj, validateResults);
    }

    /**
     * 盘点单文本字段校验
     *
     * @param billObj
     * @param entryObj
     * @param validateResults
     */
    private void checkEntryText(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
        checkEntryComment(billObj, entryObj, validateResults);
    }

    /**
     * 盘点单备注校验
     *
     * @param billObj
     * @param entryObj
     * @param validateResults
     */
    private void checkEntryComment(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
        String billId = String.valueOf(billObj.getPkValue());
        // The entry comment is read as a map of strings and checked with the same rules as the
        // header comment.
        Map<String, String> commentData = (Map<String, String>) entryObj.get("entrycomment");
        checkCommentData(billId, validateResults, commentData);
    }

    /**
     * 盘点单数值字段校验
     *
     * @param billObj
     * @param entryObj
     * @param validateResults
     */
    private void checkEntryNumeric(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
        String billId = String.valueOf(billObj.getPkValue());
        checkQty(entryObj, billId, validateResults);
        checkQty2nd(entryObj, billId, validateResults);
    }

    private void checkLoadConfigCodeAndTrackNum(DynamicObject billObj, DynamicObject loadEntry, DynamicObject modelEntry, ValidateResultCollection validateResults) {
        String billId = String.valueOf(billObj.getPkValue());
        // Both rows are compared by referenced ids; a null id on both sides counts as equal.
        Object loadConfiguredCode = loadEntry.get("configuredcode_id");
        Object loadTrackNumber = loadEntry.get("tracknumber_id");

        Object modelConfiguredCode = modelEntry.get("configuredcode_id");
        Object modelTrackNumber = modelEntry.get("tracknumber_id");

        //配置号以及跟踪号仅手工新增行集允许引入
        if (!Objects.equals(loadConfiguredCode, modelConfiguredCode) || !Objects.equals(loadTrackNumber, modelTrackNumber)) {
            ValidateResult validateResult = new ValidateResult();
            String errMsg = ResManager.loadKDString("仅手工新增行允许‘跟踪号’、‘配置号’字段引入。",
                    "InvCountImptValidator_8", "scmc-im-opplugin", new Object[0]);
            validateResult.setErrValResult(errMsg);
            validateResults.addValidateResult(billId, validateResult);
        }
    }

    protected void checkQty(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
        BigDecimal qty = (BigDecimal) entryObj.get("qty");
        BigDecimal qtyunit2nd = (BigDecimal) entryObj.get("qtyunit2nd");
        // The range rule for the count and the auxiliary count lives in ImptValidateHelper; the
        // result is always added, valid or not.
        ValidateResult validateResult = ImptValidateHelper.checkQty(qty, qtyunit2nd);
        validateResults.addValidateResult(billId, validateResult);
    }

    protected void checkQty2nd(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
        BigDecimal checkqty = (BigDecimal) entryObj.get("checkqty");
        BigDecimal checkqtyunit2nd = (BigDecimal) entryObj.get("checkqtyunit2nd");
        ValidateResult validateResult = checkQty2nd(checkqty, checkqtyunit2nd);
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * 检查复盘数量和复盘辅助数量,0<=数量<=9999999999999
     *
     * @param checkqty        复盘数量
     * @param checkqtyunit2nd 复盘辅助数量
     */
    public static ValidateResult checkQty2nd(BigDecimal checkqty, BigDecimal checkqtyunit2nd) {

        // Returns a result with no error when both values lie within 0 to MAX_BIGDECIMAL_VALUE.
        // Only the first failure is reported: for example, a checkqty of -1 returns the
        // check-quantity error without looking at checkqtyunit2nd.
        ValidateResult valResultInfo = new ValidateResult();
        String errMsg;
        BigDecimal maxValue = BigDecimalConstants.MAX_BIGDECIMAL_VALUE;
        if (maxValue.compareTo(checkqty) < 0 || BigDecimal.ZERO.compareTo(checkqty) > 0) {
            errMsg = ResManager.loadKDString("请输入取值范围为【0<=复盘数量<=9999999999999】的数量", "ImptValidateHelperCkQtyErr", "scmc-im-business", new Object[0]);
            valResultInfo.setErrValResult(errMsg);
            return valResultInfo;
        }
        if (maxValue.compareTo(checkqtyunit2nd) < 0 || BigDecimal.ZERO.compareTo(checkqtyunit2nd) > 0) {
            errMsg = ResManager.loadKDString("请输入取值范围为【0<=复盘辅助数量<=9999999999999】的辅助数量", "ImptValidateHelperCkQty2ndErr", "scmc-im-business", new Object[0]);
            valResultInfo.setErrValResult(errMsg);
            return valResultInfo;
        }
        return valResultInfo;
    }

    /**
     * 校验库管员
     *
     * @param billObj
     * @param validateResults
     */
    protected void checkOperator(DynamicObject billObj, ValidateResultCollection validateResults) {
        DynamicObject org = billObj.getDynamicObject("org");
        // A bill without an org is skipped, because the operator groups are looked up per org.
        if (org == null) {
            return;
        }
        long orgId = org.getLong("id");
        // Served from the per-org cache after the first bill of the same org.
        Map<Long, Set<Long>> operatorGroupMapping = getOrgOperatorGroupMapping(orgId, operatorGrpType);
        log.info("盘点表引入库管员：operatorGroupMapping:" + operatorGroupMapping);
        ValidateResult validateResult = ImptValidateHelper.checkOperator(operatorGrpType, billObj, operatorGroupMapping);
        String billId = String.valueOf(billObj.getLong("id"));
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * 校验盘点人、复盘人
     *
     * @param billObj
     * @param validateResults
     * @param checkerString
     */
    protected void checkChecker(DynamicObject billObj, ValidateResultCollection validateResults, String checkerString) {
        String billId = String.valueOf(billObj.getLong("id"));
        Boolean enableCheck = (Boolean) billObj.get("enablecheck");
        DynamicObject operator = billObj.getDynamicObject(checkerString);
        // The second checker only matters when the imported bill enables check. Note that this
        // flag comes from the imported bill, while reloadBill reads it from the stored one.
        boolean skipChecker = !enableCheck && checkerString.equals("checker2nd");
        if (operator == null || skipChecker) {
            return;
        }
        if (operator != null) {
            boolean invalid = (boolean) operator.get("invalid");
            String opergrptype = (String) operator.get("opergrptype");
            // A checker that is marked invalid, or that belongs to another group type, fails; the
            // message names the checker or the second checker, depending on the field.
            if (invalid || !opergrptype.equals(operatorGrpType)) {
                ValidateResult validateResult = new ValidateResult();
                String msg = ResManager.loadKDString("盘点人失效或者所属业务组类型不是库管组", "InvCountImptValidator_0",
                        "scmc-im-opplugin", new Object[0]);

                if (checkerString.equals("checker2nd")) {
                    msg = ResManager.loadKDString("复盘人失效或者所属业务组类型不是库管组", "InvCountImptValidator_1", "scmc-im-opplugin",
                            new Object[0]);
                }
                validateResult.setErrValResult(msg);
                validateResults.addValidateResult(billId, validateResult);
            }

        }

    }

    /**
     * 获取库组织下的【业务组类型】为【KCZ库管组】的业务组及其成员
     */
    public Map<Long, Set<Long>> getOrgOperatorGroupMapping(Long orgId, String operatorGrpType) {
        // Example key: org 1001 with type KCZ gives "1001_KCZ". A helper result of null is not
        // kept, so it is fetched again on the next call.
        String key = orgId + "_" + operatorGrpType;
        if (orgOperatorGroupMapping.get(key) == null) {
            Map<Long, Set<Long>> orgToOperatorGroup = ImptDataSourceHelper.getOrgToOperatorGroup(orgId, operatorGrpType);
            orgOperatorGroupMapping.put(key, orgToOperatorGroup);
        }
        return orgOperatorGroupMapping.get(key);
    }

    protected void checkDept(DynamicObject billObj, ValidateResultCollection validateResults) {

        DynamicObject org = billObj.getDynamicObject("org");
        if (org == null) {
            return;
        }
        // Department ids for this org come from the shared mapping, which covers every org cached
        // so far.
        List<Long> invDepts = getOrgDeptMapping().get((Long) org.getPkValue());
        ValidateResult validateResult = ImptValidateHelper.checkDept(billObj, invDepts);
        String billId = String.valueOf(billObj.getPkValue());
        validateResults.addValidateResult(billId, validateResult);
    }

    public Map<Long, List<Long>> getOrgDeptMapping() {
        // One fetch covers all cached orgs. For example, after orgs 1 and 2 are cached, a map
        // holding only key 1 is rebuilt for both.
        if (orgDeptMapping == null || !orgDeptMapping.keySet().containsAll(orgIds)) {
            // Built again when an org was cached after the last build.
            orgDeptMapping = ImptDataSourceHelper.getOrgToDepts(orgIds);
        }
        return orgDeptMapping;
    }

    protected void cacheOrgIds(DynamicObject billObj) {
        DynamicObject org = billObj.getDynamicObject("org");
        if (org != null) {
            // Repeated orgs are absorbed by the set, so a batch of bills from one org triggers a
            // single department fetch.
            orgIds.add((Long) org.getPkValue());
        }
    }

    protected void checkComment(DynamicObject billObj, ValidateResultCollection validateResults) {
        String billId = String.valueOf(billObj.getPkValue());
        // The header comment is read as a map of strings and checked by checkCommentData.
        Map<String, String> commentData = (Map<String, String>) billObj.get("comment");
        checkCommentData(billId, validateResults, commentData);
    }

    private void checkCommentData(String billId, ValidateResultCollection validateResults, Map<String, String> commentData) {
        // A missing or empty comment is not checked. Unlike most checks here, only an invalid
        // result is added.
        if (commentData == null || commentData.isEmpty()) {
            return;
        }
        ValidateResult valCommRes = ImptValidateHelper.checkComment(commentData);
        if (!valCommRes.getIsVaild()) {
            validateResults.addValidateResult(billId, valCommRes);
        }
    }

    /**
     * 校验生产日期和有效期至
     *
     * @param billObj
     * @param entryObj
     * @param validateResults
     */
    protected void checkEntryDate(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
        // The bill id comes from getLong("id") here, while some other checks use getPkValue();
        // both feed the same key in the collection.
        String billId = String.valueOf(billObj.getLong("id"));
        checkProduceDateAndExpiryDate(entryObj, billId, validateResults);
    }

    /**
     * 检查生产日期和有效期至
     *
     * @param entryObj
     * @param billId
     * @param validateResults
     */
    protected void checkProduceDateAndExpiryDate(DynamicObject entryObj, String billId,
                                                 ValidateResultCollection validateResults) {
        DynamicObject materialInfo = entryObj.getDynamicObject("material");
        // Rows with no material are skipped; the date rules in ImptValidateHelper need the
        // material.
        if (materialInfo == null) {
            return;
        }
        ValidateResult validateResult = ImptValidateHelper.checkProduceDateAndExpiryDate(entryObj);
        validateResults.addValidateResult(billId, validateResult);
    }

}
