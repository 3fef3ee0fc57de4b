/*
 * Import validator for one kind of inbound bill. Head caching collects org ids, purchase-org ids
 * from "bizorg", biz-type keys and inventory-scheme mappings. Entry caching adds aux-property
 * materials and base units to the parent's org-material map. Validation covers head references,
 * including operator group "KCZ" and the biz org, plus comments, then each entry's references, lot
 * number, dates, quantity and price. Head date and numeric checks are overridden with empty
 * bodies.
 */
package kd.scmc.im.validator.improt.invbiz.ininv;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.business.pojo.ValidateResultCollection;

public class ProInImptValidator extends InvInTplImptValidator {

    @Override
    protected void cacheHeadData(DynamicObject billObj) {
        // Does not call super.cacheHeadData, so only these four head caches are filled for this
        // bill type.
        cacheOrgIds(billObj);
        cachePurOrgIds(billObj, "bizorg");
        cacheBillBizTypeKeys(billObj);
        cacheInvSchemeMapping(billObj);
    }

    @Override
    protected void cacheEntryData(DynamicObject billObj, DynamicObject entryObj) {
        // Super first records the entry's inventory org and material master ids before the unit
        // and aux-property caches are filled.
        super.cacheEntryData(billObj, entryObj);
        cacheAuxptyMaterials(entryObj);
        cacheMlToBaseUnit(entryObj);
    }

    @Override
    public void checkF7(DynamicObject billObj, ValidateResultCollection validateResults) {
        // Super runs the organization check first; the scheme, department, operator and biz-org
        // checks follow in this order.
        super.checkF7(billObj, validateResults);
        checkInvschemes(billObj, validateResults);
        checkDept(billObj, validateResults);
        checkBizDept(billObj, validateResults);
        checkOperator("KCZ", billObj, validateResults);
        checkBizorg(billObj, validateResults);
    }

    @Override
    public void checkDate(DynamicObject billObj, ValidateResultCollection validateResults) {
    }

    @Override
    public void checkText(DynamicObject billObj, ValidateResultCollection validateResults) {
        String billId = String.valueOf(billObj.getPkValue());

        // 备注校验
        checkComment(billObj, billId, validateResults);
    }

    @Override
    public void checkNumeric(DynamicObject billObj, ValidateResultCollection validateResults) {
    }

    @Override
    protected void checkEntryF7(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
        super.checkEntryF7(billObj, entryObj, validateResults);
        String billId = String.valueOf(billObj.getLong("id"));

        checkMaterialInfo(entryObj, billId, validateResults);
        checkAuxpty(entryObj, billId, validateResults);

        checkUnit(entryObj, billId, validateResults);
        // The location check reads the same "warehouse" field, so the location is judged against
        // the warehouse just checked.
        checkWarehouse(billObj, entryObj, validateResults, "warehouse");
        checkLocation(entryObj, billId, validateResults, "warehouse", "location");
        checkInvTypeOwner(billObj, entryObj, validateResults);

        checkProject(entryObj, billId, validateResults);
    }

    @Override
    protected void checkEntryText(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
        String billId = String.valueOf(billObj.getLong("id"));
        // 批号校验
        checkLotNumber(entryObj, billId, validateResults);
    }

    @Override
    protected void checkEntryDate(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
        String billId = String.valueOf(billObj.getLong("id"));
        // 生产日期/失效日期校验
        checkProduceDateAndExpiryDate(entryObj, billId, validateResults);
    }

    @Override
    protected void checkEntryNumeric(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
        String billId = String.valueOf(billObj.getLong("id"));

        // Quantity is checked before price; both add their results under the same bill id.
        checkQty(entryObj, billId, validateResults);
        checkPrice(entryObj, billId, validateResults);
    }


}
