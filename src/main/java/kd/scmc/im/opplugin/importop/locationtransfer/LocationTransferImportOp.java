/*
 * Prepares the rows of a batch import of location-transfer bills before the platform save runs.
 * save first caches lookups from the imported rows into the instance maps: business types,
 * organizations with their material base-data filters, material inventory info per organization,
 * and operator and operator-group ids. It then rewrites each bill from those caches, setting head
 * defaults, default line types, material names, and operator and group ids. Bills with a missing
 * or unknown organization, or with an operator that matches no cached operator-group entry, are
 * logged as failed and removed from the list, so only the rest reach super.save. The caches are
 * filled and read within this order of calls and are not cleared here.
 */
package kd.scmc.im.opplugin.importop.locationtransfer;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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

public class LocationTransferImportOp extends BatchImportPlugin {

    /**
     * Keys are operatorNumber_groupNumber and the bare operatorNumber. Each value is a one-entry
     * map from the operator-group entry's primary key to the group's primary key.
     * cache4BizOperator fills it and update4BizOperator reads it.
     */
    private Map<String, Map<Object, Object>> bizOperatorMap = new HashMap<>(16);
    /**
     * Business type objects keyed by their number, read by initEntryData to pick a default line
     * type.
     */
    private Map<String, DynamicObject> bizTypeMap = new HashMap<>(16);
    /**
     * Per organization number, bd_materialinventoryinfo objects keyed by the master material
     * number. A material already held here is not queried again.
     */
    private Map<String, Map<String, DynamicObject>> materialDymOrgMap = new HashMap<>(16);
    /**
     * Per organization number, a one-entry map from the loaded bos_org object to its base-data
     * filter for bd_materialinventoryinfo. Having the key also marks the organization as already
     * looked up.
     */
    private Map<String, Map<DynamicObject, QFilter>> orgAndBaseFilter = new HashMap<>(16);
    private static Log log = LogFactory.getLog(LocationTransferImportOp.class);


    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {

        // Caching must run first, because it removes bills with a bad organization and fills the
        // maps that beforeImportBill reads.
        try (TraceSpan span = Tracer.create("LocationTransferImportOp", "cacheBaseData")) {
            cacheBaseData(rowdatas, logger);
        }
        try (TraceSpan span = Tracer.create("LocationTransferImportOp", "beforeImportBill")) {
            beforeImportBill(rowdatas, logger);
        }
        // Both steps can remove every bill. In that case nothing is handed to super.save and null
        // is returned instead of a result.
        if (rowdatas == null || rowdatas.isEmpty()) {
            return null;
        }
        return super.save(rowdatas, logger);
    }

    /**
     * 缓存数据
     *
     * @param rowdatas
     * @param logger
     */
    protected void cacheBaseData(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Operator data is cached from the full list, before bills with a bad organization are
        // removed below.
        cacheBizOperatorData(rowdatas);
        Iterator<ImportBillData> iterator = rowdatas.iterator();

        //收集整个实体的物料编码
        Map<String, Set<Object>> materialNumsMap = new HashMap<>();
        while (iterator.hasNext()) {
            ImportBillData rowdata = iterator.next();
            JSONObject data = rowdata.getData();
            int index = rowdata.getStartIndex();
            // 业务类型
            Object bizTypeObj = data.get("biztype");
            // A bill without a business type, or with one that has no match in bd_biztype, is
            // still checked and collected; it just gets no default line type.
            if (bizTypeObj != null) {
                Object bizTypeNumber = ((Map) bizTypeObj).get("number");

                DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype",
                        new QFilter("number", "=", bizTypeNumber).toArray());
                if (bizType != null) {
                    bizTypeMap.put(bizType.getString("number"), bizType);
                }
            }

            // 库存组织
            Object orgObj = data.get("org");
            // The bill number is only used in failure messages.
            String billno = (String) data.get("billno");
            if (orgObj == null) {
                logger.log(index,
                        String.format(ResManager.loadKDString("单据:%s库存组织为空", "BillTplImportOp_0", "scmc-im-opplugin"), billno))
                        .fail();
                // Removing through the iterator drops the bill from rowdatas itself, so later
                // steps and the save never see it.
                iterator.remove();
                continue;
            }

            Map<String, Object> orgMap = (Map<String, Object>) orgObj;
            String orgNum = (String) orgMap.get("number");
            if (StringUtils.isBlank(orgNum)) {
                logger.log(index,
                        String.format(ResManager.loadKDString("单据:%s库存组织为空", "BillTplImportOp_0", "scmc-im-opplugin"), billno))
                        .fail();
                iterator.remove();
                continue;
            }

            // This is read before the query below, so materials already cached for this
            // organization by an earlier call are skipped. It is null when nothing is cached yet.
            Map<String, DynamicObject> materialCacheMap = materialDymOrgMap.get(orgNum);
            // Each organization is loaded once per instance, and later bills of the same
            // organization reuse its filter.
            if (!orgAndBaseFilter.containsKey(orgNum)) {
                DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number",
                        new QFilter[]{new QFilter("number", "=", orgNum)});

                if (org == null) {
                    logger.log(index,
                            String.format(ResManager.loadKDString("单据:%s库存组织不存在", "BillTplImportOp_9", "scmc-im-opplugin"), billno))
                            .fail();
                    iterator.remove();
                    continue;
                }
                // The platform's base-data filter for material inventory info under this
                // organization's id, kept for the per-organization query below.
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long) org.getPkValue());
                Map<DynamicObject, QFilter> orgAndFilter = new HashMap<>();
                orgAndFilter.put(org, baseDataFilter);
                orgAndBaseFilter.put(orgNum, orgAndFilter);
            }
            // 分录处理
            List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
            for (Map<String, Object> row : listData) {
                Map<String, Object> material = (Map<String, Object>) row.get("material");
                if (material == null) {
                    continue;
                }
                String materialNum = (String) material.get("number");
                // Already cached materials are not collected again.
                if (materialCacheMap != null && materialCacheMap.containsKey(materialNum)) {
                    continue;
                }

                // Material numbers are grouped by organization. For example, one bill of O1 with
                // M1 and M2 and another bill of O1 with M2 give {O1: {M1, M2}}, which is loaded in
                // one query.
                Set<Object> materialNums = materialNumsMap.get(orgNum);
                if (materialNums == null) {
                    materialNums = new HashSet<>();
                    materialNumsMap.put(orgNum, materialNums);
                }
                materialNums.add(materialNum);
            }
        }
        //按库存组织查询物料库存信息
        if (materialNumsMap.size() > 0) {
            Iterator<Entry<String, Set<Object>>> mIterator = materialNumsMap.entrySet().iterator();
            while (mIterator.hasNext()) {
                Entry<String, Set<Object>> next = mIterator.next();
                String orgNum = next.getKey();
                Set<Object> materialNums = next.getValue();
                Map<DynamicObject, QFilter> orgAndFilter = orgAndBaseFilter.get(orgNum);
                if (orgAndFilter == null) {
                    continue;
                }

                // The inner map holds exactly one entry, so its single value is the organization's
                // filter.
                QFilter baseDataFilter = orgAndFilter.values().iterator().next();
                QFilter qFilter = new QFilter("masterid.number", "in", materialNums);
                qFilter.and(baseDataFilter);
                log.info(String.format("----BillTplImportOp.cacheBaseData--当前查询条件：materialNums: %d", materialNums.size()));
                // One query per organization, combining the collected master numbers with that
                // organization's base-data filter.
                Map<Object, DynamicObject> materialDymLoad = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo", qFilter.toArray());
                for (DynamicObject materialDym : materialDymLoad.values()) {
                    Map<String, DynamicObject> materialDymMap = materialDymOrgMap.get(orgNum);
                    if (materialDymMap == null) {
                        materialDymMap = new HashMap<>();
                        materialDymOrgMap.put(orgNum, materialDymMap);
                    }
                    // Keyed by master number so that handleRowData can match it against the number
                    // imported on each entry's material.
                    materialDymMap.put(materialDym.getString("masterid.number"), materialDym);
                }
            }
        }
    }

    /**
     * 缓存作业人与作业人组数据
     *
     * @param rowdatas 全体导入实体数据
     */
    protected void cacheBizOperatorData(List<ImportBillData> rowdatas) {
        Set<Object> bizOperatorNums = new HashSet<>(16);
        Set<Object> bizOperaGrpNumbers = new HashSet<>(16);
        Set<Object> orgNumbers = new HashSet<>(16);
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            Map<String, Object> operator = (Map<String, Object>) data.get("operator");
            // The value is read under the key named by importprop, falling back to number. An
            // operator imported by another property is therefore collected by that property's
            // value.
            if (operator != null && operator.get(operator.getOrDefault("importprop", "number")) != null) {
                bizOperatorNums.add(operator.get(operator.getOrDefault("importprop", "number")));
            }
            Map<String, Object> operatorGroup = (Map<String, Object>) data.get("operatorgroup");
            if (operatorGroup != null
                    && operatorGroup.get(operatorGroup.getOrDefault("importprop", "number")) != null) {
                bizOperaGrpNumbers.add(operatorGroup.get(operatorGroup.getOrDefault("importprop", "number")));
            }
            Map<String, Object> orgMap = (Map<String, Object>) data.get("org");
            if (orgMap != null && orgMap.get(orgMap.getOrDefault("importprop", "number")) != null) {
                orgNumbers.add(orgMap.get(orgMap.getOrDefault("importprop", "number")));
            }
        }
        // The operator groups are searched within each organization found. If no organization is
        // found, no operator data is cached and every bill that gives an operator fails in
        // update4BizOperator.
        Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
                new QFilter("number", "in", orgNumbers).toArray());
        // The sets of operator and group numbers are shared across organizations. Later
        // organizations overwrite equal keys in bizOperatorMap.
        for (DynamicObject org : orgs.values()) {
            // 缓存作业人id与作业人组id
            cache4BizOperator(bizOperatorNums, bizOperaGrpNumbers, org.getLong("id"));
        }
    }

    /**
     * 导入前处理单据数据
     */
    private void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
        Iterator<ImportBillData> iterator = rowdatas.iterator();

        while (iterator.hasNext()) {
            // handleRowData advances the iterator itself, handling one bill per call.
            handleRowData(logger, iterator);
        }

        String manageName = ResManager.loadKDString("库管员", "ManageName", "scmc-im-opplugin");
        String manageGroupName = ResManager.loadKDString("库管组", "ManageGroupName", "scmc-im-opplugin");
        // Runs only after every bill has been handled. The two localized labels are used only in
        // the mismatch message.
        update4BizOperator(rowdatas, "operator", "operatorgroup", logger, manageName, manageGroupName);
    }

    private void handleRowData(ImportLogger logger, Iterator<ImportBillData> iterator) {
        ImportBillData rowdata = iterator.next();
        JSONObject data = rowdata.getData();

        // Head defaults are set on every bill, before any of the early returns below.
        initHeadData(data);

        // 库存组织
        Map<String, Object> orgMap = (Map<String, Object>) data.get("org");
        if (orgMap == null) {
            return;
        }
        String orgNum = (String) orgMap.get("number");

        if (StringUtils.isBlank(orgNum)) {
            return;
        }
        Map<String, DynamicObject> materialDymMap = materialDymOrgMap.get(orgNum);
        // If no material of this organization was found, the entry loop is skipped entirely,
        // including the default line types from initEntryData.
        if (materialDymMap == null) {
            return;
        }
        // 分录处理
        List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
        for (Map<String, Object> row : listData) {
            // 行类型
            initEntryData(data, row);


            Map<String, Object> material = (Map<String, Object>) row.get("material");
            if (material == null) {
                continue;
            }
            String materialNum = (String) material.get("number");


            DynamicObject materialDym = materialDymMap.get(materialNum);
            if (materialDym == null) {
                continue;
            }
            // Only rows whose material was found in the cache get here.
            boolean isdisposable = materialDym.getBoolean("masterid.isdisposable");
            // 非一次性物料时带出物料名称
            if (!isdisposable) {
                // A material flagged as disposable keeps whatever name was imported.
                row.put("materialname", materialDym.getString("masterid.name"));
            }

        }
        // The same list is put back under billentry after its rows were changed in place.
        data.put("billentry", listData);
    }

    protected void initHeadData(JSONObject data) {
        // These fixed head values overwrite whatever the bill imported for these fields.
        data.put("billstatus", "A");
        data.put("billcretype", "1");
    }

    protected void initEntryData(JSONObject data, Map<String, Object> row) {
        // 行类型
        Map<String, Object> importLineTypeMap = (Map<String, Object>) row.get("linetype");
        // An imported line type is kept as it is.
        if (importLineTypeMap != null) {
            return;
        }
        Map<String, Object> importBizTypeMap = (Map<String, Object>) data.get("biztype");
        // A bill without a business type gets no default line type.
        DynamicObject bizType = importBizTypeMap == null ? null : bizTypeMap.get(importBizTypeMap.get("number"));
        if (bizType != null) {

            // The line type is derived from the business type by the helper. If it yields none,
            // the row is left unchanged.
            DynamicObject lineType = LineTypeHelper.getLineTypeByBizType(bizType);
            if (lineType == null) {
                return;
            }
            Map<String, Object> lineTypeMap = new HashMap<>(4);
            // Shaped like the other imported references, with importprop naming number as the
            // lookup key.
            lineTypeMap.put("importprop", "number");
            lineTypeMap.put("number", lineType.getString("number"));
            lineTypeMap.put("name", lineType.getString("name"));
            row.put("linetype", JSONObject.toJSON(lineTypeMap));
        }
    }

    /**
     * 通过基础资料【作业人组】缓存【作业人】和【作业人组】的id
     *
     * @param bizOperatorNums    引入实体【作业人】编码
     * @param bizOpergrpnumbers  引入实体【作业人组】编码
     * @param orgId              库存组织ID
     */
    protected void cache4BizOperator(Set<Object> bizOperatorNums, Set<Object> bizOpergrpnumbers, Long orgId) {
        // Without operator numbers nothing is loaded, because update4BizOperator only looks up
        // bills that give an operator.
        if (bizOperatorNums.isEmpty()) {
            return;
        }
        QFilter operFilter = new QFilter("entryentity.operatornumber", "in", bizOperatorNums);
        // Group numbers narrow the query only when some bill gives a group. Otherwise any group
        // that contains one of the operators is loaded.
        if (!bizOpergrpnumbers.isEmpty()) {
            operFilter.and("number", "in", bizOpergrpnumbers);
        }
        // Restricts the groups to those the platform's base-data filter allows for this
        // organization.
        QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
        Map<Object, DynamicObject> bizOperatorGrps = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
                "id,number,createorg,entryentity.id,entryentity.operatornumber", new QFilter[]{operFilter, qFilter});
        for (DynamicObject bizOperatorGrp : bizOperatorGrps.values()) {
            String grpNum = bizOperatorGrp.getString("number");
            DynamicObjectCollection entryentity = bizOperatorGrp.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                String operatorNum = entry.getString("operatornumber");
                // For example, operator 001 in group G1 is stored under 001_G1 and under 001. If
                // 001 is also in G2, the bare key 001 keeps whichever group is processed last.
                String key = operatorNum + "_" + grpNum;
                Map<Object, Object> pkValueMap = new HashMap<>(1);
                pkValueMap.put(entry.getPkValue(), bizOperatorGrp.getPkValue());
                bizOperatorMap.put(key, pkValueMap);
                // The bare operator key serves bills that give an operator without a group.
                bizOperatorMap.put(operatorNum, pkValueMap);
            }
        }
    }

    /**
     * 通过基础资料【作业人组】反写【作业人】和【作业人组】
     *
     * @param rowdatas            引入实体全体数据
     * @param bizoperator         作业人字段标识
     * @param bizoperatorgroup    作业人组字段标识
     * @param logger              导入日志
     * @param operatorName        作业人名称
     * @param operatorGroupName   作业人组名称
     */
    protected void update4BizOperator(
            List<ImportBillData> rowdatas,
            String bizoperator,
            String bizoperatorgroup,
            ImportLogger logger,
            String operatorName,
            String operatorGroupName) {
        Iterator<ImportBillData> rowIterator = rowdatas.iterator();
        while (rowIterator.hasNext()) {
            ImportBillData rowdata = rowIterator.next();
            JSONObject data = rowdata.getData();
            int startIndex = rowdata.getStartIndex();
            String billNo = (String) data.get("billno");
            Map<String, Object> bizOperator = (Map<String, Object>) data.get(bizoperator);
            Map<String, Object> bizOperatorgroup = (Map<String, Object>) data.get(bizoperatorgroup);
            // A bill without an operator value has its group dropped too, and it is kept for the
            // save.
            if (bizOperator == null
                    || bizOperator.get(bizOperator.getOrDefault("importprop", "number")) == null) {
                if (bizOperatorgroup != null) {
                    data.remove(bizoperatorgroup);
                }
                continue;
            }
            /* 必须给库管人员才去匹配数据库中作业人和作业人组 */
            String operatorNum = (String) bizOperator.get(bizOperator.getOrDefault("importprop", "number"));
            StringBuilder sb = new StringBuilder();
            sb.append(operatorNum);
            Map<String, Object> bizOpergrp = (Map<String, Object>) data.get(bizoperatorgroup);
            // An absent group becomes an empty map, so the lookup below works and the group id can
            // still be filled from the cache.
            bizOpergrp = bizOpergrp == null ? new HashMap<>(1) : bizOpergrp;
            String bizOperGrpNum = (String) bizOpergrp.get(bizOpergrp.getOrDefault("importprop", "number"));
            // The key becomes 001_G1 when group G1 is given, and just 001 otherwise, matching the
            // two key forms in cache4BizOperator.
            if (bizOperGrpNum != null) {
                sb.append("_").append(bizOperGrpNum);
            }
            String key = sb.toString();
            Map<Object, Object> pkValueMap = bizOperatorMap.get(key);
            if (pkValueMap != null) {
                // The map holds one entry. Its key, the group entry's id, is written as the
                // operator id, and its value is the group id.
                for (Entry<Object, Object> next : pkValueMap.entrySet()) {
                    bizOperator.put("id", next.getKey());
                    // The group id is filled only when the bill gave no group values at all. A
                    // group the bill did give keeps its imported values.
                    if (bizOpergrp.isEmpty()) {
                        bizOpergrp.put("id", next.getValue());
                        data.put(bizoperatorgroup, bizOpergrp);
                    }
                    break;
                }
            } else {
                // With no cached match, the failure is logged with the localized operator and
                // group labels and the bill is removed. This happens, for example, for operator
                // 001 with group G9 when 001 is only in G1.
                logger.log(startIndex,
                        String.format(ResManager.loadKDString("单据:%1s%2s和%3s不匹配", "BillTplImportOp_8", "scmc-im-opplugin"),
                                billNo, operatorName, operatorGroupName)).fail();
                rowIterator.remove();
            }
        }
    }

}
