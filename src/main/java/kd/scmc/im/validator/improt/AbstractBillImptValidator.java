/*
 * Validates a batch of imported bills in two passes. First, every bill that has an inventory
 * organization has its header and entries cached. Then each such bill runs the header hooks and
 * the entry hooks, while a bill without an organization only gets the organization check. All
 * hooks write into one ValidateResultCollection per validate call, keyed by the bill's primary key
 * as a string. At the end, each bill's messages are reported through addErrorMessage. Subclasses
 * override the empty hooks, and checkText delegates to checkComment by default.
 */
package kd.scmc.im.validator.improt;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.scmc.im.business.pojo.ValidateResult;
import kd.scmc.im.business.pojo.ValidateResultCollection;
import kd.scmc.im.validator.improt.billFiledMapper.BillFieldMapperFactory;

/**
 * 单据模板引入校验基类：先为全部单据缓存数据，再逐单做单据头、分录校验，最后把各单据汇总的错误报给单据。
 * 没有库存组织的单据不缓存，只做组织校验，因为其余校验都读库存组织。
 */
public abstract class AbstractBillImptValidator extends AbstractValidator {

    /**
     * The entry collection name read by both the caching loop and the checking loop.
     */
    private static final String ENTRY_KEY = "billentry";

    // 结算币别
    protected Map<Object, DynamicObject> settleCurrencyMapping = new HashMap<>(16);

    // 汇率表
    protected Map<Object, DynamicObject> exratetableMapping = new HashMap<>(16);

    @Override
    public void validate() {
        ValidateResultCollection validateResults = new ValidateResultCollection();
        // Caching covers the whole batch before any check runs, so the hooks can use data loaded
        // for all bills.
        cacheData(dataEntities);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billObj = dataEntity.getDataEntity();
            // The organization is read the same way in cacheData, so exactly the bills skipped
            // there are routed to checkOrg here.
            if (getInvOrg(billObj) == null) {
                checkOrg(billObj, validateResults);
                continue;
            }
            // Header checks run before entry checks on each bill, in the fixed order F7, date,
            // text, numeric.
            checkF7(billObj, validateResults);
            checkDate(billObj, validateResults);
            checkText(billObj, validateResults);
            checkNumeric(billObj, validateResults);
            // 分录先做F7校验，它会为分录带出默认值
            for (DynamicObject entryObj : billObj.getDynamicObjectCollection(ENTRY_KEY)) {
                checkEntryF7(billObj, entryObj, validateResults);
                checkEntryText(billObj, entryObj, validateResults);
                checkEntryDate(billObj, entryObj, validateResults);
                checkEntryNumeric(billObj, entryObj, validateResults);
            }
        }
        // Reporting waits until all bills are checked, so messages that later hooks add for an
        // earlier bill are still reported.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Uses the same String.valueOf key form that every hook must use; a bill with nothing
            // recorded reports no message.
            ValidateResult validateResult = validateResults.getValidateResult(String.valueOf(dataEntity.getDataEntity().getPkValue()));
            for (String errMsg : validateResult.getValResults()) {
                addErrorMessage(dataEntity, errMsg);
            }
        }
    }

    /**
     * 单据标识
     */
    protected String getBillKey() {
        return getEntityKey();
    }

    /**
     * 缓存全部单据的数据：逐单缓存单据头，再缓存其各分录
     */
    protected void cacheData(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billObj = dataEntity.getDataEntity();
            if (getInvOrg(billObj) == null) {
                continue;
            }
            cacheHeadData(billObj);
            for (DynamicObject entryObj : billObj.getDynamicObjectCollection(ENTRY_KEY)) {
                cacheEntryData(billObj, entryObj);
            }
        }
    }

    /**
     * 缓存单据头数据，默认无
     */
    protected void cacheHeadData(DynamicObject billObj) {
    }

    /**
     * 缓存分录数据，默认无
     */
    protected void cacheEntryData(DynamicObject billObj, DynamicObject entryObj) {
    }

    /**
     * 缓存单据的结算币别
     */
    protected void cacheSettleCurrency() {
        // Not called by cacheData; a subclass must call it. It scans every bill in the batch,
        // including those without an organization, and replaces the map on each call.
        settleCurrencyMapping = loadHeadRefs("settlescurrency", "bd_currency");
    }

    /**
     * 缓存单据的汇率表
     */
    protected void cacheExratetable() {
        exratetableMapping = loadHeadRefs("exratetable", "bd_exratetable");
    }

    /**
     * 组织校验：库存组织必填，且须有库存职能
     */
    protected void checkOrg(DynamicObject billObj, ValidateResultCollection validateResults) {
        // Records at most one message. An organization that is present and has the inventory
        // function adds nothing.
        DynamicObject org = getInvOrg(billObj);
        ValidateResult validateResult = new ValidateResult();
        if (org == null) {
            validateResult.setErrValResult(ResManager.loadKDString("库存组织不能为空。", "AbstractBillImptValidatorCkOrgErr", "scmc-im-opplugin", new Object[0]));
        } else if (!OrgUnitServiceHelper.checkOrgFunction(org.getLong("id"), OrgViewTypeEnum.IS_INVENTORY.getViewType())) {
            validateResult.setErrValResult(String.format(ResManager.loadKDString("编码为%s的组织不是库存组织。", "AbstractBillImptValidatorCkOrgErr_1", "scmc-im-opplugin", new Object[0]),
                    org.getString("number")));
        }
        // The result is added even when it is empty, which leaves the bill passing.
        validateResults.addValidateResult(String.valueOf(billObj.getPkValue()), validateResult);
    }

    /**
     * 单据头F7校验，默认无
     */
    protected void checkF7(DynamicObject billObj, ValidateResultCollection validateResults) {
    }

    /**
     * 单据头日期校验，默认无
     */
    protected void checkDate(DynamicObject billObj, ValidateResultCollection validateResults) {
    }

    /**
     * 单据头文本校验，默认为备注校验
     */
    protected void checkText(DynamicObject billObj, ValidateResultCollection validateResults) {
        // Passes the bill id in the same String.valueOf form that serves as the collection key.
        checkComment(billObj, String.valueOf(billObj.getPkValue()), validateResults);
    }

    /**
     * 备注校验，默认无
     */
    protected void checkComment(DynamicObject billObj, String billId, ValidateResultCollection validateResults) {
    }

    /**
     * 单据头数值校验，默认无
     */
    protected void checkNumeric(DynamicObject billObj, ValidateResultCollection validateResults) {
    }

    /**
     * 分录F7校验，默认无
     */
    protected void checkEntryF7(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
    }

    /**
     * 分录文本校验，默认无
     */
    protected void checkEntryText(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
    }

    /**
     * 分录日期校验，默认无
     */
    protected void checkEntryDate(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
    }

    /**
     * 分录数值校验，默认无
     */
    protected void checkEntryNumeric(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
    }

    /**
     * getBillKey must be registered in BillFieldMapperFactory, because an unknown key returns no
     * mapper to read the organization field name from.
     */
    private DynamicObject getInvOrg(DynamicObject billObj) {
        return billObj.getDynamicObject(BillFieldMapperFactory.getBillFieldMapper(getBillKey()).getInvOrgKey());
    }

    /**
     * 全部单据头上某引用字段所引用的资料，按主键
     */
    private Map<Object, DynamicObject> loadHeadRefs(String headKey, String entityName) {
        // Duplicate references collapse in the set, so each referenced record is requested only
        // once.
        Set<Object> pks = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A bill whose reference field is empty contributes no key.
            DynamicObject ref = dataEntity.getDataEntity().getDynamicObject(headKey);
            if (ref != null) {
                pks.add(ref.getPkValue());
            }
        }
        return BusinessDataServiceHelper.loadFromCache(pks.toArray(), entityName);
    }
}
