/*
 * Checks imported inventory bills, fills in missing data and removes bad ones before the base
 * batch import saves them. save first runs cacheBaseData, which checks each bill's inventory
 * organization, caches business types and loads enabled material inventory info once per
 * organization. It then runs beforeImportBill, which passes each bill to handleRowData to set
 * header defaults, default line types and material keys. Bills that fail are logged and removed
 * from the list in place, so the parent save only gets the rest. Subclasses can call
 * cacheBizOperatorData and then update4BizOperator to resolve operator and group ids. The instance
 * caches are never cleared here.
 */
package kd.scmc.im.opplugin.tpl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.LineTypeHelper;
import kd.scmc.im.enums.EnableStatusEnum;

/**
 * @description 公共单据模板导入操作
 */
public abstract class BillTplImportOp extends BatchImportPlugin {

    private static Log log = LogFactory.getLog(BillTplImportOp.class);
    /**
     * 辅助属性值类型：人工录入
     */
    private static final String AUXPTY_MANUAL_INPUT = "3";

    /**
     * key:库存组织编码，value:以物料编码为key的该组织下过滤后的物料库存信息
     */
    protected Map<String, Map<String, DynamicObject>> materialDymOrgMap = new HashMap<>(16);
    /**
     * Key is the organization number; value is a one-entry map from the loaded organization to its
     * bd_materialinventoryinfo base-data filter. An organization that is not found is never
     * stored, so each bill naming it queries again.
     */
    private Map<String, Map<DynamicObject, QFilter>> orgAndBaseFilter = new HashMap<>(16);
    /**
     * key:业务员编号_业务员组编号或业务员编号，value:业务员分录id与业务员组id
     */
    private Map<String, Map<Object, Object>> bizOperatorMap = new HashMap<>(16);
    /**
     * 辅助属性信息
     */
    private Map<Object, DynamicObject> auxptyMap = new HashMap<>(16);
    /**
     * 业务类型
     */
    private Map<String, DynamicObject> bizTypeMap = new HashMap<>(16);

    /**
     * 是否强制分批导入
     *
     * @return 是否启用的标识
     * @see BatchImportPlugin#isForceBatch()
     */
    @Override
    protected boolean isForceBatch() {
        return super.isForceBatch();
    }

    /**
     * 获取分批导入的每批行数
     *
     * @return 导入行数
     */
    protected int getBatchImportSize() {
        // Fixed at 5000 rows per batch; subclasses may override it.
        return 5000;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The order matters: handleRowData reads the material and business-type caches filled
        // here, and bills without a valid organization have already been removed.
        try (TraceSpan span = Tracer.create("BillTplImportOp", "cacheBaseData")) {
            this.cacheBaseData(rowdatas, logger);
        }
        try (TraceSpan span = Tracer.create("BillTplImportOp", "beforeImportBill")) {
            this.beforeImportBill(rowdatas, logger);
        }
        // Both steps remove failing bills from rowdatas; when none remain, the parent save is not
        // called and null is returned.
        if (rowdatas == null || rowdatas.isEmpty()) {
            // 校验后没有可保存的数据
            return null;
        }
        return super.save(rowdatas, logger);
    }

    protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Each handleRowData call takes exactly one element with iterator.next and may remove it,
        // so the iterator itself is passed instead of the element.
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while (iterator.hasNext()) {
            this.handleRowData(logger, iterator);
        }
    }

    /**
     * 处理行的数据
     */
    protected void handleRowData(ImportLogger logger, Iterator<ImportBillData> iterator) {
        ImportBillData rowdata = iterator.next();
        int index = rowdata.getStartIndex();
        JSONObject data = rowdata.getData();
        // Header defaults are written before any check, so a bill that is skipped below still gets
        // them.
        this.initHeadData(data);
        Map<String, Object> orgMap = (Map<String, Object>) data.get("org");
        String billno = (String) data.get("billno");
        // A missing organization returns without logging, because cacheBaseData has already failed
        // and removed such bills.
        if (orgMap == null) {
            return;
        }
        String orgNum = (String) orgMap.get("number");
        if (StringUtils.isBlank(orgNum)) {
            return;
        }
        Map<String, DynamicObject> materialDymMap = this.materialDymOrgMap.get(orgNum);
        // No map means no inventory info was loaded for this organization; the bill is kept as it
        // is, with no entry checks.
        if (materialDymMap == null) {
            return;
        }
        // An empty material map fails the whole bill and removes it.
        if (materialDymMap.isEmpty()) {
            logger.log(index, String
                .format(ResManager.loadKDString("单据:%s对应组织下导入物料不存在或为不用状态", "BillTplImportOp_1", "scmc-im-opplugin"), billno))
                .fail();
            iterator.remove();
            return;
        }
        List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
        if (listData == null) {
            return;
        }
        // Entries are handled in order; entries before a failing one have already been changed
        // when the bill is removed.
        for (Map<String, Object> row : listData) {
            this.initEntryData(data, row);
            Map<String, Object> material = (Map<String, Object>) row.get("material");
            if (material == null) {
                // An entry without a material ends the method for the whole bill: later entries
                // and initBill2Qty are skipped, but the bill stays in the list.
                return;
            }
            String materialNum = (String) material.get("number");
            DynamicObject materialDym = materialDymMap.get(materialNum);
            // A material number with no cached enabled inventory info in this organization fails
            // the first such entry's bill and removes it.
            if (materialDym == null) {
                logger.log(index, String.format(
                        ResManager.loadKDString("单据:%1s编码为:%2s的物料不存在", "BillTplImportOp_2", "scmc-im-opplugin"),
                        billno, materialNum))
                    .fail();
                iterator.remove();
                return;
            }
            // 物料名称
            boolean isdisposable = materialDym.getBoolean("masterid.isdisposable");
            // Disposable materials keep the imported name; all other materials get the master
            // record's name.
            if (!isdisposable) {
                row.put("materialname", materialDym.getString("masterid.name"));
            }
            // 检查辅助属性字段长度是否超过50
            Object auxpty = row.get("auxpty");
            if (auxpty != null) {
                // Definitions load lazily on the first entry that has auxiliary properties; if the
                // query finds none, it runs again for each later entry.
                if (this.auxptyMap.isEmpty()) {
                    this.cacheAuxpty();
                }
                // map的key和value为辅助属性名称和值，值类型为人工录入时值不能超过50个字符
                Map<String, String> map = (Map<String, String>) auxpty;
                // Each entered property name is compared with every cached definition name. Only
                // manual-input definitions are limited: a 51-character value fails and removes the
                // bill, and a 50-character value passes.
                for (Map.Entry<String, String> entries : map.entrySet()) {
                    for (DynamicObject obj : this.auxptyMap.values()) {
                        String key = entries.getKey();
                        String name = obj.getString("name");
                        String valueType = obj.getString("valueType");
                        if (key.equals(name) && valueType.equals(AUXPTY_MANUAL_INPUT)) {
                            String value = entries.getValue();
                            if (value != null && value.length() > 50) {
                                logger.log(index,
                                        String.format(ResManager.loadKDString("单据:%1s辅助属性%2s值不能超过50个字符",
                                                "BillTplImportOp_11", "scmc-im-opplugin"), billno, key))
                                    .fail();
                                iterator.remove();
                                return;
                            }
                        }
                    }
                }
            }

            // The material reference takes the inventory-info record's key, while materialmasterid
            // takes the key of its master material.
            material.put("id", materialDym.getPkValue());
            DynamicObject materialObj = materialDym.getDynamicObject("masterid");
            row.put("materialmasterid", materialObj.getPkValue());
        }
        // Reached only when every entry passed; the hook can read the keys filled above.
        this.initBill2Qty(data, listData, logger);
        // The same list that was edited in place is stored back under billentry.
        data.put("billentry", listData);
    }

    /**
     * 导入数据初始化表头数据
     *
     * @param data 行数据Json
     */
    protected void initHeadData(JSONObject data) {
        // 单据状态
        data.put("billstatus", "A");
        // 单据生成类型
        data.put("billcretype", "1");
    }

    /**
     * 初始化导入行数据
     *
     * @param data 整单Json
     * @param row  分录行Json
     */
    protected void initEntryData(JSONObject data, Map<String, Object> row) {
        // im_initbill单据不设置行类型
        if ("im_initbill".equals(this.getBillFormId())) {
            // Line types are not defaulted for im_initbill.
            return;
        }
        Map<String, Object> importLineTypeMap = (Map<String, Object>) row.get("linetype");
        if (importLineTypeMap != null) {
            // A line type given in the import is kept.
            return;
        }
        Map<String, Object> importBizTypeMap = (Map<String, Object>) data.get("biztype");
        // Only business types cached in cacheBaseData are found; a bill without one gets no default.
        DynamicObject bizType = importBizTypeMap == null ? null : this.bizTypeMap.get(importBizTypeMap.get("number"));
        if (bizType == null) {
            return;
        }
        // 根据业务类型获取行类型
        DynamicObject lineType = LineTypeHelper.getLineTypeByBizType(bizType);
        // The business type has no line type, so the entry is left without one.
        if (lineType == null) {
            return;
        }
        Map<String, Object> lineTypeMap = new HashMap<>(4);
        // importprop tells the importer to resolve this reference by its number, as with the other
        // imported base data; the map is turned into a JSON object before being stored.
        lineTypeMap.put("importprop", "number");
        lineTypeMap.put("number", lineType.getString("number"));
        lineTypeMap.put("name", lineType.getString("name"));
        row.put("linetype", JSONObject.toJSON(lineTypeMap));
    }

    /**
     * 填充基础数据
     *
     * @param rowdatas 原始行数据
     * @param logger   导入日志
     */
    protected void cacheBaseData(List<ImportBillData> rowdatas, ImportLogger logger) {
        // key:组织,value:对应需要查询该组织下的所有物料的物料编码集合
        Map<String, Set<Object>> materialNumsMap = new HashMap<>();
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        // Enabled-only filter, reused in every organization's inventory-info query below.
        QFilter materialEnableF = new QFilter("enable", "=", true);

        JSONObject data;
        Object bizTypeNumber;
        String orgNum;
        Set<Object> materialNums;
        String materialNum;
        // 依次：获取业务类型，获取库存组织，获取库存组织信息，收集物料编码
        while (iterator.hasNext()) {
            ImportBillData rowdata = iterator.next();
            data = rowdata.getData();
            int index = rowdata.getStartIndex();
            // 1 获取业务类型
            String billFormId = this.getBillFormId();
            // 不是im_initbill单据则走以下逻辑
            if (!"im_initbill".equals(billFormId)) {
                // 1.1 单据头有业务类型
                Map<String, Object> bizTypeMap = (Map<String, Object>) data.get("biztype");
                // Bills without a business type, or with an unknown one, are still checked for
                // organization and materials; they just get no default line type.
                if (bizTypeMap != null) {
                    // 1.2 业务类型编码
                    bizTypeNumber = bizTypeMap.get("number");
                    // The business type is looked up by the imported number; the cache key is the
                    // number of the loaded record.
                    DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype",
                            new QFilter("number", "=", bizTypeNumber).toArray());
                    if (bizType != null) {
                        this.bizTypeMap.put(bizType.getString("number"), bizType);
                    }
                }
            }

            // 2 获取库存组织(单据头)
            Map<String, Object> orgMap = (Map<String, Object>) data.get("org");
            String billno = (String) data.get("billno");
            // A missing or blank organization fails and removes the bill, so the later steps can
            // assume a valid organization number.
            if (orgMap == null) {
                logger.log(index, String.format(
                        ResManager.loadKDString("单据:%s库存组织为空", "BillTplImportOp_0", "scmc-im-opplugin"), billno))
                    .fail();
                iterator.remove();
                continue;
            }
            orgNum = (String) orgMap.get("number");
            if (StringUtils.isBlank(orgNum)) {
                logger.log(index, String.format(
                        ResManager.loadKDString("单据:%s库存组织为空", "BillTplImportOp_0", "scmc-im-opplugin"), billno))
                    .fail();
                iterator.remove();
                continue;
            }
            // Taken before the entry loop so that materials already loaded for this organization
            // by earlier calls are not queried again.
            Map<String, DynamicObject> materialCacheMap = this.materialDymOrgMap.get(orgNum);
            // Each organization is loaded and given its base-data filter only once per instance.
            if (!this.orgAndBaseFilter.containsKey(orgNum)) {
                // 3 获取组织信息
                DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number",
                    new QFilter[] {new QFilter("number", "=", orgNum)});
                // An organization number that does not exist fails and removes the bill; its
                // materials are never collected.
                if (org == null) {
                    logger.log(index, String.format(
                            ResManager.loadKDString("单据:%s库存组织不存在", "BillTplImportOp_9", "scmc-im-opplugin"), billno))
                        .fail();
                    iterator.remove();
                    continue;
                }

                // Base-data filter for bd_materialinventoryinfo, limited to what this organization
                // may use.
                QFilter baseDataFilter =
                    BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long) org.getPkValue());
                Map<DynamicObject, QFilter> orgAndFilter = new HashMap<>();
                orgAndFilter.put(org, baseDataFilter);
                this.orgAndBaseFilter.put(orgNum, orgAndFilter);
            }
            // 4 收集需要查询的物料编码
            List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
            // A bill with no entries is kept; nothing is collected for it.
            if (listData == null) {
                continue;
            }
            for (Map<String, Object> row : listData) {
                Map<String, Object> material = (Map<String, Object>) row.get("material");
                if (material == null) {
                    continue;
                }
                materialNum = (String) material.get("number");
                if (materialCacheMap != null && materialCacheMap.containsKey(materialNum)) {
                    continue;
                }
                // Numbers are grouped by organization in a set, so bills in organization A with
                // materials M1,M2 and M2,M3 give one query for {M1,M2,M3}.
                materialNums = materialNumsMap.get(orgNum);
                if (materialNums == null) {
                    materialNums = new HashSet<>();
                    materialNumsMap.put(orgNum, materialNums);
                }
                materialNums.add(materialNum);
            }
        }

        /******* 查询所有物料数据 *******/

        Iterator<Map.Entry<String, Set<Object>>> mIterator;
        Map.Entry<String, Set<Object>> next;
        Map<DynamicObject, QFilter> orgAndFilter;
        QFilter materialqF;
        QFilter materialInfoF;
        Map<Object, DynamicObject> materials;
        QFilter baseDataFilter;
        Map<Object, DynamicObject> materialDymLoad;
        Map<String, DynamicObject> materialDymMap;
        // Second phase: one material query and one inventory-info query per organization that has
        // uncached numbers.
        if (materialNumsMap.size() > 0) {
            // 1 循环需要处理的组织数据
            mIterator = materialNumsMap.entrySet().iterator();
            while (mIterator.hasNext()) {
                next = mIterator.next();
                // 1.1 库存组织编码
                orgNum = next.getKey();
                // 1.2 对应需要查询该组织下的所有物料的物料编码集合
                materialNums = next.getValue();
                // 1.3 组织信息
                orgAndFilter = this.orgAndBaseFilter.get(orgNum);
                if (orgAndFilter == null) {
                    continue;
                }
                // 1.4 查询物料编码对应的物料的id
                materialqF = new QFilter("number", "in", materialNums);
                materials =
                    BusinessDataServiceHelper.loadFromCache("bd_material", "id", materialqF.toArray());
                log.info("查询出来的物料id集合：" + materials.keySet());
                // 1.5 根据物料id查询物料库存信息
                materialInfoF = new QFilter("masterid", "in", materials.keySet());
                // The single filter stored for this organization in the first phase.
                baseDataFilter = orgAndFilter.values().iterator().next();
                // 物料是启用状态
                materialInfoF = materialInfoF.and(baseDataFilter).and(materialEnableF);
                log.info(String.format("----BillTplImportOp.cacheBaseData--当前查询条件：materialNums: %d",
                        materialNums.size()));
                // 1.6 物料key:id,物料数据
                materialDymLoad = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
                    materialInfoF.toArray());
                for (DynamicObject materialDym : materialDymLoad.values()) {
                    // The organization's map is created only when a record is found, so an
                    // organization with no results has no entry at all.
                    materialDymMap = this.materialDymOrgMap.get(orgNum);
                    if (materialDymMap == null) {
                        materialDymMap = new HashMap<>();
                        this.materialDymOrgMap.put(orgNum, materialDymMap);
                    }
                    // Keyed by the master material number, which is what handleRowData looks up; a
                    // later record with the same number replaces an earlier one.
                    materialDymMap.put(materialDym.getString("masterid.number"), materialDym);
                }
            }
        }
    }

    /**
     * 初始化导入行的数量，由子类按需覆写
     *
     * @param data     整单数据
     * @param listData 导入的行数据
     * @param logger   导入日志记录
     */
    protected void initBill2Qty(Map<String, Object> data, List<Map<String, Object>> listData, ImportLogger logger) {
        // 默认不处理
    }

    /**
     * 把数量转为BigDecimal类型，为空时取0
     *
     * @param qty 数量
     * @return BigDecimal类型的数量
     */
    protected BigDecimal convert2BigDecimal(Object qty) {
        // An existing BigDecimal is returned as it is; null becomes 0; anything else is parsed
        // from its string form, so Integer 5 gives 5 and "1.50" gives 1.50, and a non-numeric
        // string makes the BigDecimal constructor throw NumberFormatException.
        if (qty instanceof BigDecimal) {
            return (BigDecimal) qty;
        }
        if (qty == null) {
            qty = 0;
        }
        return new BigDecimal(qty.toString());
    }

    /**
     * 缓存辅助属性
     */
    private void cacheAuxpty() {
        // Loads enabled auxiliary property definitions with status C, keyed by id, replacing the
        // whole map.
        QFilter qFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        qFilter.and("status", "=", "C");
        this.auxptyMap = BusinessDataServiceHelper.loadFromCache("bd_auxproperty", qFilter.toArray());
    }

    /**
     * 查询出所有相应的业务员id、业务员组id，存入map中
     *
     * @param bizOperatorNums      业务员编号
     * @param bizOpergrpnumbers    业务员组编号
     * @param orgId                组织ID
     */
    protected void cache4BizOperator(Set<Object> bizOperatorNums, Set<Object> bizOpergrpnumbers, Long orgId) {
        // With no operator numbers nothing is loaded, even if group numbers were given.
        if (bizOperatorNums.isEmpty()) {
            return;
        }
        QFilter operFilter = new QFilter("entryentity.operatornumber", "in", bizOperatorNums);
        // Group numbers, when present, also narrow the query to those groups.
        if (!bizOpergrpnumbers.isEmpty()) {
            operFilter.and("number", "in", bizOpergrpnumbers);
        }
        // Limits the groups to those this organization may use as base data.
        QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
        Map<Object, DynamicObject> bizOperatorGrps = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
                "id,number,createorg,entryentity.id,entryentity.operatornumber", new QFilter[] {operFilter, qFilter});
        for (DynamicObject bizOperatorGrp : bizOperatorGrps.values()) {
            // 业务员组编号
            String grpNum = bizOperatorGrp.getString("number");
            DynamicObjectCollection entryentity = bizOperatorGrp.getDynamicObjectCollection("entryentity");
            // Each group entry is stored under two keys, such as "001_G1" and "001", which share
            // one map from the entry id to the group id. If an operator is in several groups, the
            // bare "001" key keeps the last group processed.
            for (DynamicObject entry : entryentity) {
                String operatorNum = entry.getString("operatornumber");
                String key = operatorNum + "_" + grpNum;
                Map<Object, Object> pkValueMap = new HashMap<>(1);
                pkValueMap.put(entry.getPkValue(), bizOperatorGrp.getPkValue());
                this.bizOperatorMap.put(key, pkValueMap);
                this.bizOperatorMap.put(operatorNum, pkValueMap);
            }
        }
    }

    /**
     * 根据导入的业务员和业务员组,使用bizOperatorMap中对应的数据,填写到整单的数据中
     *
     * @param rowdatas      所有行数据
     * @param bizoperator   业务员标识
     * @param bizoperatorgroup  业务员组标识
     * @param logger        导入日志记录
     * @param operatorName       业务员的名称
     * @param operatorGroupName     业务员组的名称
     */
    protected void update4BizOperator(List<ImportBillData> rowdatas, String bizoperator, String bizoperatorgroup,
                                      ImportLogger logger , String operatorName, String operatorGroupName) {
        Iterator<ImportBillData> rowIterator = rowdatas.iterator();
        while (rowIterator.hasNext()) {
            ImportBillData rowdata = rowIterator.next();
            JSONObject data = rowdata.getData();
            int startIndex = rowdata.getStartIndex();
            // 单据编号
            String billNo = (String) data.get("billno");
            // 业务员
            Map<String, Object> bizOperator = (Map<String, Object>) data.get(bizoperator);
            // 业务员组
            Map<String, Object> bizOperatorgroup = (Map<String, Object>) data.get(bizoperatorgroup);

            // 如果业务员存在
            if (bizOperator != null && bizOperator.get(bizOperator.getOrDefault("importprop", "number")) != null) {
                // 业务员编码
                String operatorNum = (String) bizOperator.get(bizOperator.getOrDefault("importprop", "number"));

                StringBuilder sb = new StringBuilder();
                sb.append(operatorNum);
                Map<String, Object> bizOpergrp = (Map<String, Object>) data.get(bizoperatorgroup);
                // An absent group becomes an empty map, so the key is the operator number alone
                // and the group can be filled below.
                bizOpergrp = bizOpergrp == null ? new HashMap<>(1) : bizOpergrp;
                String bizOperGrpNum = (String) bizOpergrp.get(bizOpergrp.getOrDefault("importprop", "number"));
                // 如果业务员组存在
                if (bizOperGrpNum != null) {
                    sb.append("_").append(bizOperGrpNum);
                }
                // The key is "001_G1" when a group code is given, or "001" when it is not, which
                // matches the keys stored by cache4BizOperator.
                String key = sb.toString();
                Map<Object, Object> pkValueMap = this.bizOperatorMap.get(key);
                if (pkValueMap != null) {
                    Iterator<Map.Entry<Object, Object>> iterator = pkValueMap.entrySet().iterator();
                    if (iterator.hasNext()) {
                        Map.Entry<Object, Object> next = iterator.next();
                        // The operator reference takes the id of the group entry, not an operator
                        // master id.
                        bizOperator.put("id", next.getKey());
                        // The group id is filled only when the bill had no group; the new map is
                        // then stored on the bill.
                        if (bizOpergrp.isEmpty()) {
                            bizOpergrp.put("id", next.getValue());
                            data.put(bizoperatorgroup, bizOpergrp);
                        }
                    }
                } else {
                    // No cached match for this operator or operator-group pair fails the bill and
                    // removes it.
                    logger.log(startIndex,
                            String.format(
                                    ResManager.loadKDString("单据:%1s%2s和%3s不匹配", "BillTplImportOp_8",
                                            "scmc-im-opplugin"),
                                    billNo, operatorName, operatorGroupName))
                            .fail();
                    rowIterator.remove();
                }
            } else {
                // 业务员不存在，删除业务员组
                if (bizOperatorgroup != null) {
                    // A group without an operator is removed from the bill.
                    data.remove(bizoperatorgroup);
                }
            }
        }
    }

    /**
     * 已废弃，空实现
     *
     * @param data           行数据Json
     * @param orgId          导入的组织
     * @param exratetable 汇率表
     * @param settleCurrency 结算币
     * @throws ParseException 解析异常
     */
    @Deprecated
    protected void getExchangeRateAndInitCurrency(JSONObject data, Long orgId, DynamicObject exratetable, DynamicObject settleCurrency) throws ParseException {
    }
    /**
     * 缓存业务员数据
     *
     * @param rowdatas          所有行数据
     * @param operatorKeys      业务员标识
     * @param operatorGroupKeys 业务员组标识
     */
    protected void cacheBizOperatorData(List<ImportBillData> rowdatas, String[] operatorKeys,
                                            String[] operatorGroupKeys) {
        // 需要加载id的业务员编码集合
        Set<Object> bizOperatorNums = new HashSet<>(16);
        // 需要加载id的业务员组编码集合
        Set<Object> bizOpergrpnumbers = new HashSet<>(16);
        // 需要查询业务员信息的组织集合
        Set<Object> orgNumbers = new HashSet<>(16);
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData rowdata = iterator.next();
            JSONObject data = rowdata.getData();
            // 遍历业务员标识
            for (String operatorKey : operatorKeys) {
                // Codes are gathered from every bill into shared sets, so one query per
                // organization covers the whole batch.
                Map<String, Object> operator = (Map<String, Object>) data.get(operatorKey);
                // 如果业务员存在 且业务员的编码存在
                if (operator != null && operator.get(operator.getOrDefault("importprop", "number")) != null) {
                    bizOperatorNums.add(operator.get(operator.getOrDefault("importprop", "number")));
                }
            }
            // 遍历业务员组标识
            for (String operatorGroupKey : operatorGroupKeys) {
                Map<String, Object> operatorGroup = (Map<String, Object>) data.get(operatorGroupKey);
                // 如果业务员组不为空 且业务员组编码存在
                if (operatorGroup != null && operatorGroup.get(operatorGroup.getOrDefault("importprop", "number")) != null) {
                    bizOpergrpnumbers.add(operatorGroup.get(operatorGroup.getOrDefault("importprop", "number")));
                }
            }
            // 组织，业务员标识含outoperator时取outorg
            Map<String, Object> orgMap = (Map<String, Object>) data.get("org");
            List<String> operatorKeyList = Arrays.asList(operatorKeys);
            // When the operator keys include outoperator, the organization is read from outorg for
            // every bill.
            if (operatorKeyList.contains("outoperator")) {
                orgMap = (Map<String, Object>) data.get("outorg");
            }
            if (orgMap != null && orgMap.get(orgMap.getOrDefault("importprop", "number")) != null) {
                orgNumbers.add(orgMap.get(orgMap.getOrDefault("importprop", "number")));
            }
        }
        // The operator cache is filled for every organization found. With none, it is not filled,
        // so every bill with an operator later fails in update4BizOperator.
        Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
                new QFilter("number", "in", orgNumbers).toArray());
        // The same operator and group sets are queried for each organization, and all results go
        // into one bizOperatorMap; a later organization overwrites keys that are also found in an
        // earlier one.
        for (DynamicObject org : orgs.values()) {
            this.cache4BizOperator(bizOperatorNums, bizOpergrpnumbers, org.getLong("id"));
        }
    }
}
