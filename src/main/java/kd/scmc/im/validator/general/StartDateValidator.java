/*
 * Checks each inventory bill's date against the start date of every organization-warehouse pair
 * its entry rows use, and adds an error to the bill when the date is on the wrong side.
 * getAllOrgWarehouseMap fills two maps: organization id to warehouse ids, for one batch start-date
 * query, and an "orgId,warehouseId" key to the bill indices that use that pair. addUnInitMessage
 * rebuilds the same key from each query record to find those bills. Ordinary bills need a date on
 * or after the start date, and opening-balance bills need one before it. Entities with a bookdate
 * field compare the recomputed book date instead of biztime.
 */
package kd.scmc.im.validator.general;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;

/**
 * <h1>校验库存相关业务单据的日期与单据上仓库的启用日期
 * <h2>非期初单据的日期必须大于等于仓库启用日期，期初单据的日期必须小于仓库启用日期
 */
public class StartDateValidator extends AbstractValidator {

    /**
     * Message for an ordinary bill dated before the start date; the four placeholders take the
     * date label, the bill date, the warehouse name and the start date, in the order
     * addUnInitMessage passes them.
     */
    private String getNotinitMsgFormat() {
        return ResManager.loadKDString("%1s日期[%2s]必须大于等于仓库[%3s]的启用日期[%4s]。",
                "StartDateValidator_0", "scmc-im-opplugin", new Object[] {});// %1s日期[%2s]必须大于等于仓库[%3s]的启用日期[%4s]。
    }

    /**
     * Message for an opening bill dated on or after the start date, filled with the same four
     * arguments as the ordinary message.
     */
    private String getInitMsgFormat() {
        return ResManager.loadKDString("%1s日期[%2s]必须小于仓库%3s的启用日期[%4s]。",
                "StartDateValidator_1", "scmc-im-opplugin", new Object[] {});// %1s日期[%2s]必须小于仓库%3s的启用日期[%4s]。
    }

    /**
     * 默认为领料库存组织、领料仓库
     */
    private String orgField = "org";
    private String warehouseField = "warehouse";
    /**
     * Outbound organization and warehouse fields, checked only when isCheckOutOrgWarehouse finds
     * both on the bill's types; the long constructor keeps these defaults when given null.
     */
    private String outOrgField = "outorg";
    private String outWarehouseField = "outwarehouse";
    /**
     * When true, organization fields are read from each entry row instead of the bill header.
     */
    private boolean isOrgInEntry = false;

    public StartDateValidator() {
    }

    /**
     * @param orgField
     *            orgField 校验业务日期大于仓库启用日期的库存组织字段名
     * @param warehouseField
     *            warehouseField 校验业务日期大于仓库启用日期的仓库字段名
     * @param outOrgField
     *            outOrgField 校验业务日期大于仓库启用日期的出库库存组织字段名
     * @param outWarehouseField
     *            outWarehouseField 校验业务日期大于仓库启用日期的出库仓库字段名
     */
    public StartDateValidator(String orgField, String warehouseField, String outOrgField, String outWarehouseField, boolean isOrgInEntry) {
        // Unlike the outbound fields, orgField and warehouseField are taken as given with no
        // fallback to the defaults.
        this.orgField = orgField;
        this.warehouseField = warehouseField;
        this.outOrgField = CommonUtils.isNull(outOrgField) ? this.outOrgField : outOrgField;
        this.outWarehouseField = CommonUtils.isNull(outWarehouseField) ? this.outWarehouseField : outWarehouseField;
        this.isOrgInEntry = isOrgInEntry;
    }

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("StartDateValidator", "validate")) {
            if (CommonUtils.isNull(dataEntities)) {
                return;
            }
            // Filled as a side effect of getAllOrgWarehouseMap; values are indices into
            // dataEntities, so a bill gets at most one message per pair however many of its rows
            // share it.
            HashMap<String, Set<Integer>> warehouseRowMap = new HashMap<>();
            HashMap<Long, Set<Long>> orgWarehouseMap = getAllOrgWarehouseMap(warehouseRowMap);
            if (orgWarehouseMap.isEmpty()) {
                return;// 未找到有效组织仓库信息
            }
            // 查询组织仓库的启用日期
            List<DynamicObject> startDateDyc = WarehouseHelper.getOrgWarehouseSetupTimeDyc(orgWarehouseMap);

            addUnInitMessage(warehouseRowMap, startDateDyc);
        }
    }

    private HashMap<Long, Set<Long>> getAllOrgWarehouseMap(HashMap<String, Set<Integer>> warehouseRowMap) {
        HashMap<Long, Set<Long>> orgWarehouseMap = new HashMap<>(dataEntities.length);
        boolean isCheckOutOrgWarehouse = isCheckOutOrgWarehouse();
        // These three bill types also carry warehouses on nested afterentity rows, read from field
        // warehouse1 and paired with the main organization.
        boolean isTransBill = getEntityKey().equals("im_assembbill") || getEntityKey().equals("im_disassemblebill") || getEntityKey().equals("im_adjustbill");
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            // 获取所有有效的组织，仓库对应的信息
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject item : entry) {
                // The organization comes from the row or the header per isOrgInEntry, but the
                // warehouse is always read from the row.
                DynamicObject orgSource = isOrgInEntry ? item : bill;
                getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item, orgSource.getDynamicObject(orgField),
                    warehouseField);
                if (isCheckOutOrgWarehouse) {
                    getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item,
                        orgSource.getDynamicObject(outOrgField), outWarehouseField);
                }
                if (isTransBill) {
                    DynamicObjectCollection afterEntryDycs = item.getDynamicObjectCollection("afterentity");
                    for (DynamicObject afterDyc : afterEntryDycs) {
                        getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, afterDyc,
                            orgSource.getDynamicObject(orgField), "warehouse1");
                    }
                }
            }
        }
        return orgWarehouseMap;
    }

    /**
     * Decides from the first bill only, so every bill in the batch is treated as having its entity
     * type; the outbound warehouse is always looked for on the entry type, and both fields must
     * exist for true.
     */
    private boolean isCheckOutOrgWarehouse() {
        boolean hasOutOrg = false;
        boolean hasOutWareHouse = false;
        DynamicObjectCollection entryDyc =
            dataEntities[0].getDataEntity().getDynamicObjectCollection("billentry");
        if (isOrgInEntry && !CommonUtils.isNull(entryDyc)) {
            hasOutOrg = entryDyc.getDynamicObjectType().getProperties().containsKey(outOrgField);
        } else {
            hasOutOrg = dataEntities[0].getDataEntity().getDynamicObjectType().getProperties()
                .containsKey(outOrgField);
        }
        if (hasOutOrg && !CommonUtils.isNull(entryDyc)) {
            hasOutWareHouse = entryDyc.getDynamicObjectType().getProperties()
                .containsKey(outWarehouseField);
        }
        return (hasOutOrg && hasOutWareHouse);
    }

    /**
     * 
     * @param entity
     *            数据实体的包装类
     * @param orgWarehouseMap
     *            所有组织对应的的仓库的集合
     * @param warehouseRowMap
     *            仓库对应的行信息集合
     * @param entry
     *            实体对象（此处需要么直接表头对应的实体，要么明细实体）
     * @param org
     *            组织对象
     * @param warehouse
     *            仓库字段（如 warehouse或者outwarehouse）
     */
    private void getAllOrgWarehouse(ExtendedDataEntity entity, HashMap<Long, Set<Long>> orgWarehouseMap,
        HashMap<String, Set<Integer>> warehouseRowMap, DynamicObject entry, DynamicObject org, String warehouse) {
        DynamicObject warehouseDyc = entry.getDynamicObject(warehouse);
        // A missing organization or warehouse leaves the row out of the check rather than failing
        // it.
        if (CommonUtils.isNull(org) || CommonUtils.isNull(warehouseDyc)) {
            return;
        }
        orgWarehouseMap.computeIfAbsent((Long)org.getPkValue(), k -> new HashSet<>());
        orgWarehouseMap.get(org.getPkValue()).add((Long)warehouseDyc.getPkValue());

        StringBuilder orgWarehouseBuilder = new StringBuilder();
        // Same key format that addUnInitMessage rebuilds from each query record, e.g. organization
        // 100 and warehouse 200 give "100,200"; the two must stay identical or no bill can be
        // matched.
        orgWarehouseBuilder.append(org.getPkValue()).append(',').append(warehouseDyc.getPkValue());
        String orgWarehouseKey = orgWarehouseBuilder.toString();// 获得组织,仓库组合后的唯一键

        warehouseRowMap.computeIfAbsent(orgWarehouseKey, k -> new HashSet<>());
        warehouseRowMap.get(orgWarehouseKey).add(entity.getDataEntityIndex());
    }

    /**
     * 添加提示信息
     * 
     * @param warehouseRowMap
     *            组织仓库-行索引集合(key:组织,仓库拼接；Value:索引)
     * @param startDateDyc
     *            仓库启用日期动态集合对象
     */
    private void addUnInitMessage(HashMap<String, Set<Integer>> warehouseRowMap, List<DynamicObject> startDateDyc) {
        // Opening-balance rules apply to every bill of im_initbill, and per bill to other entities
        // that define an isinitbill field.
        boolean isInitBill = getEntityKey().equals("im_initbill");
        boolean includeInitBizBill =
            MetaDataHelper.isExistField(EntityMetadataCache.getDataEntityType(getEntityKey()), "isinitbill");
        boolean bookDateBill =
            MetaDataHelper.isExistField(EntityMetadataCache.getDataEntityType(getEntityKey()), "bookdate");
        // For entities with a bookdate field this label is replaced before the first comparison,
        // so their messages name the computed book date.
        String dateName = ResManager.loadKDString("业务", "StartDateValidator_2", "scmc-im-opplugin", new Object[] {});
        for (DynamicObject item : startDateDyc) {
            StringBuilder orgWarehouseSbf = new StringBuilder();
            orgWarehouseSbf.append(item.getDynamicObject("org").getPkValue()).append(',').append(item
                .getDynamicObject("warehouse").getPkValue());
            String orgWarehouseKey = orgWarehouseSbf.toString();
            // 组织仓库对应的行信息
            for (Integer index : warehouseRowMap.get(orgWarehouseKey)) {
                DynamicObject dataEntity = dataEntities[index].getDataEntity();
                Date date = dataEntity.getDate("biztime");
                if (bookDateBill) {// 如果有记账日期属性，则按记账日期逻辑校验
                    // For unaudit and unsubmit the saved book date is compared as stored; any
                    // other operation first recomputes it on the bill through
                    // CloseDateHelper.initBookDate.
                    if (!"unaudit".equals(getOperateKey()) && !"unsubmit".equals(getOperateKey())) {// 反审核/撤销时,使用单据保存的日期
                        CloseDateHelper.initBookDate(entityKey, dataEntity);
                    }
                    date = dataEntity.getDate("bookdate");// 更新后的记账日期
                    dateName = ResManager.loadKDString("当前计算后记账", "StartDateValidator_4", "scmc-im-opplugin",
                        new Object[] {});
                }
                Date startDate = item.getDate("startdate");
                // A bill or warehouse without a date is not checked.
                if (date == null || startDate == null) {
                    continue;
                }
                boolean isInitRow = isInitBill || (includeInitBizBill && dataEntity.getBoolean("isinitbill"));
                // Worked case: with the start date one day after the bill date, an ordinary bill
                // fails here, while an opening bill passes; an opening bill dated exactly on the
                // start date fails the next test because it uses >= 0.
                boolean notInitBillCheck = !isInitRow && date.compareTo(startDate) < 0;
                boolean initBillCheck = isInitRow && date.compareTo(startDate) >= 0;
                if (notInitBillCheck || initBillCheck) {
                    String warehouseName = item.getDynamicObject("warehouse").getString("name");
                    addMessage(dataEntities[index],
                        String.format(notInitBillCheck ? getNotinitMsgFormat() : getInitMsgFormat(), dateName,
                            DateUtils.getDateString(date), warehouseName, DateUtils.getDateString(startDate)),
                        ErrorLevel.Error);
                }
            }

        }

    }

}
