/*
 * Rejects inventory bills that use a warehouse whose initialization is not finished for its
 * inventory organization. getAllOrgWarehouseMap collects every organization-warehouse pair the
 * bills' entry rows reference into two maps: organization to warehouses for one WarehouseHelper
 * query, and an "orgId,warehouseId" key to bill indices. addUnInitMessage then adds one error per
 * bill for each pair the query returns. Which warehouse fields are collected depends on the entity
 * key: the main pair always, the outbound pair when both outbound fields exist, afterentity rows
 * for assembly, disassembly and adjustment bills, and a counterpart warehouse for purchase-in,
 * inspection, sales-out and transfer bills. Opening purchase-in and sales-out bills are skipped.
 */
package kd.scmc.im.validator.general;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.utils.CommonUtils;

/**
 * <h1>校验单据上的仓库是否未结束初始化
 */
public class WarehouseUnFinishInitValidator extends AbstractValidator {

    /**
     * The two placeholders take the organization name and the warehouse name from each query
     * record.
     */
    private String getMessageFormat() {
        return ResManager.loadKDString("库存组织[%1s]的仓库[%2s]未结束初始化，不允许进行库存业务。",
                "WarehouseUnFinishInitValidator_0", "scmc-im-opplugin", new Object[] {});// 库存组织[%1s]的仓库[%2s]未结束初始化，不允许进行库存业务。
    }

    /**
     * 默认为领料库存组织、领料仓库
     */
    private String orgField = "org";
    private String warehouseField = "warehouse";
    private String outOrgField = "outorg";
    private String outWarehouseField = "outwarehouse";
    /**
     * Counterpart warehouse read for sales-out and transfer-out bills; no constructor changes it.
     */
    private String inWarehouseField = "inwarehouse";
    private boolean isOrgInEntry = false;

    public WarehouseUnFinishInitValidator() {
    }

    @Override
    public Set<String> preparePropertys() {
        // Loads fields under their default names, including transit for getTransOrgField, whatever
        // names were passed to the constructor.
        final Set<String> fields = super.preparePropertys();
        fields.add("org");
        fields.add("warehouse");
        fields.add("outorg");
        fields.add("outwarehouse");
        fields.add("transit");
        return fields;
    }

    /**
     * @param orgField
     *            orgField 校验的库存组织字段名
     * @param warehouseField
     *            warehouseField 校验的仓库字段名
     * @param outOrgField
     *            outOrgField 校验的出库库存组织字段名
     * @param outWarehouseField
     *            outWarehouseField 校验的出库仓库字段名
     */
    public WarehouseUnFinishInitValidator(String orgField, String warehouseField, String outOrgField,
        String outWarehouseField, boolean isOrgInEntry) {
        this.orgField = orgField;
        this.warehouseField = warehouseField;
        // Null outbound field names fall back to the defaults; orgField and warehouseField are
        // used as given.
        this.outOrgField = CommonUtils.isNull(outOrgField) ? this.outOrgField : outOrgField;
        this.outWarehouseField = CommonUtils.isNull(outWarehouseField) ? this.outWarehouseField : outWarehouseField;
        this.isOrgInEntry = isOrgInEntry;
    }

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("WarehouseUnFinishInitValidator", "validate")) {
            if (CommonUtils.isNull(dataEntities)) {
                return;
            }
            HashMap<String, Set<Integer>> warehouseRowMap = new HashMap<>();
            HashMap<Long, Set<Long>> orgWarehouseMap = getAllOrgWarehouseMap(warehouseRowMap);
            if (orgWarehouseMap.isEmpty()) {
                return;// 未找到有效组织仓库信息
            }
            // 查询所有未结束初始化的组织仓库
            Map<Object, DynamicObject> resultMap = WarehouseHelper.getAllUnInitWarehouse(orgWarehouseMap);
            // Only the map's values are used; each record must carry org and warehouse references
            // so addUnInitMessage can rebuild the key.
            addUnInitMessage(warehouseRowMap, new ArrayList<>(resultMap.values()));
        }
    }

    private HashMap<Long, Set<Long>> getAllOrgWarehouseMap(HashMap<String, Set<Integer>> warehouseRowMap) {
        HashMap<Long, Set<Long>> orgWarehouseMap = new HashMap<>(dataEntities.length);
        boolean isCheckOutOrgWarehouse = isCheckOutOrgWarehouse();
        boolean isTransBill = getEntityKey().equals("im_assembbill") || getEntityKey().equals("im_disassemblebill")
            || getEntityKey().equals("im_adjustbill");
        // isinitbill is read only for these two entities, so other bill types are never skipped
        // here.
        boolean isInitTypeBill = getEntityKey().equals("im_purinbill") || getEntityKey().equals("im_saloutbill");

        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            if (isInitTypeBill && bill.getBoolean("isinitbill")) {// 期初的采购入库、销售出库单据不校验
                continue;
            }
            // 获取所有有效的组织，仓库对应的信息
            String transOrgField = getTransOrgField(bill);
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject item : entry) {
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
                // For these entities outwarehouse is paired with the main organization field, not
                // outOrgField; a pair already collected above lands in the same sets, so it still
                // yields one message per bill.
                if ("im_purinbill".equals(entityKey) || "im_invinspectbill".equals(entityKey)) {// 采购入库
                                                                                               // 和质检通知单，同时校验outwarehouse
                    getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item,
                        orgSource.getDynamicObject(orgField), outWarehouseField);
                }

                if ("im_saloutbill".equals(entityKey)) {// 销售出库，同时校验inwarehouse
                    getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item,
                        orgSource.getDynamicObject(orgField), inWarehouseField);
                }

                // The inwarehouse is paired with the organization chosen from transit: value B
                // pairs it with inorg, any other value with org.
                if ("im_transoutbill".equals(entityKey)) {// 调拨出库单，根据在途类型取组织
                    getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item,
                        orgSource.getDynamicObject(transOrgField), inWarehouseField);
                }

                // Transit value A pairs outwarehouse with outorg; any other value pairs it with
                // org.
                if ("im_transinbill".equals(entityKey)) {// 调拨入库单，根据在途类型取组织
                    getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item,
                        orgSource.getDynamicObject(transOrgField), outWarehouseField);
                }

            }
        }
        return orgWarehouseMap;
    }

    /**
     * 根据调拨单据的在途类型获取对方仓库对应的组织字段
     */
    private String getTransOrgField(DynamicObject bill) {
        // Stays empty for any other entity key.
        String transOrgField = "";
        if ("im_transoutbill".equals(entityKey)) {
            String transit = bill.getString("transit");
            if ("B".equals(transit)) {
                transOrgField = "inorg";
            } else {
                transOrgField = "org";
            }
        } else if ("im_transinbill".equals(entityKey)) {
            String transit = bill.getString("transit");
            if ("A".equals(transit)) {
                transOrgField = "outorg";
            } else {
                transOrgField = "org";
            }
        }
        return transOrgField;
    }

    /**
     * Decides from the first bill only, so every bill in the batch is treated as having its entity
     * type; the outbound warehouse is always looked for on the entry type, and both fields must
     * exist for true.
     */
    private boolean isCheckOutOrgWarehouse() {
        boolean hasOutOrg = false;
        boolean hasOutWareHouse = false;
        DynamicObjectCollection entryDyc = dataEntities[0].getDataEntity()
            .getDynamicObjectCollection("billentry");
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
        // Pairs with no organization or no warehouse are left out of both maps.
        if (CommonUtils.isNull(org) || CommonUtils.isNull(warehouseDyc)) {
            return;
        }
        orgWarehouseMap.computeIfAbsent((Long)org.getPkValue(), k -> new HashSet<>());
        orgWarehouseMap.get(org.getPkValue()).add((Long)warehouseDyc.getPkValue());

        StringBuilder orgWarehouseSbf = new StringBuilder();
        // Key format must match the one addUnInitMessage builds, e.g. organization 100 and
        // warehouse 200 give "100,200".
        orgWarehouseSbf.append(org.getPkValue()).append(',').append(warehouseDyc.getPkValue());
        String orgWarehouseKey = orgWarehouseSbf.toString();// 获得组织,仓库组合后的唯一键

        warehouseRowMap.computeIfAbsent(orgWarehouseKey, k -> new HashSet<>());
        warehouseRowMap.get(orgWarehouseKey).add(entity.getDataEntityIndex());
    }

    /**
     * 添加提示信息
     * 
     * @param warehouseRowMap
     *            组织仓库-行索引集合(key:组织,仓库拼接；Value:索引)
     * @param unInitWarehouses
     *            未结束初始化的仓库动态集合对象
     */
    private void addUnInitMessage(HashMap<String, Set<Integer>> warehouseRowMap, List<DynamicObject> unInitWarehouses) {
        for (DynamicObject item : unInitWarehouses) {
            String orgWarehouseKey =
                item.getDynamicObject("org").getPkValue() + "," + item.getDynamicObject("warehouse").getPkValue();
            // 组织仓库对应的行信息
            for (Integer index : warehouseRowMap.get(orgWarehouseKey)) {
                String orgName = item.getDynamicObject("org").getLocaleString("name").getLocaleValue();
                String warehouseName =
                    item.getDynamicObject("warehouse").getLocaleString("name").getLocaleValue();
                addMessage(dataEntities[index], String.format(getMessageFormat(), orgName, warehouseName),
                    ErrorLevel.Error);
            }

        }

    }

}
