/*
 * Imports inventory count bills, and only in update (override) mode. save first checks the mode
 * and the first row's bill number and second checker. It then caches the operator groups that
 * match the operator, checker, second-checker and group numbers named in the rows, for each
 * organization those rows name. Next it resolves each person field to a group entry id and group
 * id through that cache, logs and drops the rows that fail, and sets head fields on the rest
 * before handing them to the base save. The cache must be filled before the matching step reads
 * it.
 */
package kd.scmc.im.opplugin.importop.count;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 盘点表导入服务
 */
public class InvCountImportOp extends BatchImportPlugin {
	/**
	 * Filled by cache4BizOperator and read by update4BizOperator. Each key is an operator number
	 * alone or operator number + '_' + group number, and each value is a one-entry map from group
	 * entry pk to group pk.
	 */
	private Map<String, Map<Object, Object>> bizOperatorMap = new HashMap<>();

	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {

		// 只允许更新引入的校验
		Map<String, Object> option = this.ctx.getOption();
		String importType = (String) option.get("importtype");
		// Any other import type, including a missing option, aborts the whole batch before any row
		// is checked.
		if (!"override".equals(importType)) {
			throw new KDBizException(
					ResManager.loadKDString("盘点表只允许更新引入", "InvCountImportOp_0", "scmc-im-opplugin", new Object[0]));
		}
		// Only the first row's bill number and second checker are checked, so the result decides
		// for the whole batch.
		checkChecker2nd(rowdatas, logger);

		// Must run before beforeImportBill, whose matching looks up keys in the map filled here.
		cacheBaseData(rowdatas, logger);

		// 设置值
		beforeImportBill(rowdatas, logger);

		// 如果校验返回为空，则不再保存
		if (rowdatas.isEmpty()) {
			// Matching may have removed every row; then nothing is saved and null is returned
			// instead of an ApiResult.
			return null;
		}
		return super.save(rowdatas, logger);
	}

	private void checkChecker2nd(List<ImportBillData> rowdatas, ImportLogger logger) {
		Object billnoObj = rowdatas.get(0).getData().get("billno");
		if (null == billnoObj) {
			throw new KDBizException(ResManager.loadKDString("请输入单据编码", "InvCountImptValidator_6",
					"scmc-im-opplugin", new Object[0]));
		}
		String billno = (String) rowdatas.get(0).getData().get("billno");
		QFilter filter = new QFilter("billno", "=", billno);
		DynamicObject invcountBill = BusinessDataServiceHelper.loadSingleFromCache("im_invcountbill",
				"enablecheck", filter.toArray());
		if (null == invcountBill) {
			throw new KDBizException(
					ResManager.loadKDString("单据编码不存在", "InvCountImptValidator_7", "scmc-im-opplugin", new Object[0]));
		}
		Boolean enableCheck = (Boolean) invcountBill.get("enablecheck");
		Object checker2nd = rowdatas.get(0).getData().get("checker2nd");
		// When the stored bill has second checking enabled, the first row must name a second
		// checker; otherwise the field is optional.
		if (enableCheck) {
			if (checker2nd == null) {
				throw new KDBizException(ResManager.loadKDString("盘点表已开启复盘，请输入复盘人", "InvCountImptValidator_4",
						"scmc-im-opplugin", new Object[0]));
			}
		}
	}

	/**
	 * 缓存基础资料数据的缓存
	 *
	 * @param rowdatas
	 * @param logger
	 */
	protected void cacheBaseData(List<ImportBillData> rowdatas, ImportLogger logger) {
		cacheOperator(rowdatas);
	}

	/**
	 * 缓存业务操作人
	 *
	 * @param rowdatas
	 */
	private void cacheOperator(List<ImportBillData> rowdatas) {
		// Each reference map names its lookup field under "importprop", defaulting to "number";
		// e.g. {"number":"P01"} contributes P01. Operator, checker and second checker share one
		// set because all are matched as operator-group entries.
		Set<Object> bizOperatorNums = new HashSet<>(16);
		Set<Object> bizOpergrpnumbers = new HashSet<>(16);
		Set<Object> orgNumbers = new HashSet<>(16);
		for (ImportBillData rowdata : rowdatas) {
			JSONObject data = rowdata.getData();
			Map<String, Object> operator = (Map<String, Object>) data.get("operator");
			if (operator != null
					&& operator.get(operator.getOrDefault("importprop", "number")) != null) {
				bizOperatorNums.add(operator.get(operator.getOrDefault("importprop", "number")));
			}

			Map<String, Object> operatorGroup = (Map<String, Object>) data.get("operatorgroup");
			if (operatorGroup != null
					&& operatorGroup.get(operatorGroup.getOrDefault("importprop", "number")) != null) {
				bizOpergrpnumbers
						.add(operatorGroup.get(operatorGroup.getOrDefault("importprop", "number")));
			}
			Map<String, Object> checker = (Map<String, Object>) data.get("checker");
			if (checker != null && checker.get(checker.getOrDefault("importprop", "number")) != null) {
				bizOperatorNums.add(checker.get(checker.getOrDefault("importprop", "number")));
			}

			Map<String, Object> checker2nd = (Map<String, Object>) data.get("checker2nd");
			if (checker2nd != null
					&& checker2nd.get(checker2nd.getOrDefault("importprop", "number")) != null) {
				bizOperatorNums.add(checker2nd.get(checker2nd.getOrDefault("importprop", "number")));
			}
			Map<String, Object> orgMap = (Map<String, Object>) data.get("org");
			if (orgMap != null && orgMap.get(orgMap.getOrDefault("importprop", "number")) != null) {
				orgNumbers.add(orgMap.get(orgMap.getOrDefault("importprop", "number")));
			}
		}
		// The cache is filled for every organization the rows name. When none is found, nothing
		// is cached, and every row with an operator will later fail matching.
		Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
				new QFilter("number", "in", orgNumbers).toArray());
		// The cache is filled once per organization id, so a later organization overwrites entries
		// with the same key.
		for (DynamicObject org : orgs.values()) {
			cache4BizOperator(bizOperatorNums, bizOpergrpnumbers, org.getLong("id"));
		}
	}

	/**
	 * The passes run in this order, and each may remove rows or strip the group field, so later
	 * passes only see what earlier ones left.
	 */
	protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
		// 匹配库管员和库管组
		update4BizOperator(rowdatas, "operator", "operatorgroup", logger);
		// 匹配盘点人和库管组
		update4BizOperator(rowdatas, "checker", "operatorgroup", logger);
		// 匹配复盘人和库管组
		update4BizOperator(rowdatas, "checker2nd", "operatorgroup", logger);
		// Only rows that survived all three matching passes reach this loop.
		for (ImportBillData rowdata : rowdatas) {
			importCountBindData(rowdata);
			// 设置单据状态和创建类型
			initHeadData(rowdata.getData());
		}
	}

	/**
	 * 设置库存盘点单头数据
	 *
	 * @param data
	 */
	protected void initHeadData(JSONObject data) {
		// Overwrites any imported values: status "A" and creation type "1" on every remaining row.
		data.put("billstatus", "A");
		data.put("billcretype", "1");
	}

	/**
	 * 将分录数据重新写回单据数据
	 *
	 * @param rowdata
	 */
	private void importCountBindData(ImportBillData rowdata) {
		// Puts the same entry list back under the same key, so the row ends up with whatever the
		// key already held.
		JSONObject data = rowdata.getData();
		List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
		data.put("billentry", listData);
	}

	/**
	 * 根据业务操作人和业务操作组的编号进行匹配
	 *
	 */
	protected void update4BizOperator(List<ImportBillData> rowdatas, String bizOperatorKey,
			String bizOperatorGroupKey, ImportLogger logger) {
		// These labels only feed the error messages; an unknown key leaves them empty.
		String operatorName = "";
		switch (bizOperatorKey) {
		case "operator":
			operatorName = ResManager.loadKDString("库管员", "ManageName", "scmc-im-opplugin", new Object[0]);
			break;
		case "checker":
			operatorName = ResManager.loadKDString("盘点人", "checkerName", "scmc-im-opplugin", new Object[0]);
			break;
		case "checker2nd":
			operatorName = ResManager.loadKDString("复盘人", "checker2ndName", "scmc-im-opplugin", new Object[0]);
			break;
		default:
			break;
		}
		String operatorGroupName = "";
		switch (bizOperatorGroupKey) {
		case "operatorgroup":
			operatorGroupName = ResManager.loadKDString("库管组", "ManageGroupName", "scmc-im-opplugin",
					new Object[0]);
			break;
		default:
			break;
		}

		Iterator<ImportBillData> rowIterator = rowdatas.iterator();
		while (rowIterator.hasNext()) {
			ImportBillData rowdata = rowIterator.next();
			JSONObject data = rowdata.getData();

			int startIndex = rowdata.getStartIndex();
			String billNo = (String) data.get("billno");
			Map<String, Object> bizOperator = (Map<String, Object>) data.get(bizOperatorKey);
			Map<String, Object> bizOperatorgroup = (Map<String, Object>) data.get(bizOperatorGroupKey);

			// 库管员/盘点人/复盘人有数据
			if (bizOperator != null
					&& bizOperator.get(bizOperator.getOrDefault("importprop", "number")) != null) {
				// 根据编号，定位到一个人员组的id
				String key = (String) bizOperator.get(bizOperator.getOrDefault("importprop", "number"));

				// 库管组是否有数据
				Map<String, Object> bizOpergrp = (Map<String, Object>) data.get(bizOperatorGroupKey);
				// A missing group becomes an empty map, so the lookup key is the bare person
				// number. For example, P01 with group G1 gives "P01_G1", while P01 alone gives
				// "P01" and matches the last cached group containing P01.
				bizOpergrp = bizOpergrp == null ? new HashMap<>(1) : bizOpergrp;
				String bizOperGrpNum = (String) bizOpergrp
						.get(bizOpergrp.getOrDefault("importprop", "number"));
				if (bizOperGrpNum != null) {
					key = key + '_' + bizOperGrpNum;
				}
				Map<Object, Object> pkValueMap = bizOperatorMap.get(key);
				if (pkValueMap != null) {
					Iterator<Map.Entry<Object, Object>> iterator = pkValueMap.entrySet().iterator();
					// Each cached value holds one entry, so only the first is used.
					if (iterator.hasNext()) {
						Map.Entry<Object, Object> next = iterator.next();
						bizOperator.put("id", next.getKey());
						// bizOperatorGroup添加id
						if (bizOpergrp.isEmpty()) {
							bizOpergrp.put("id", next.getValue());
							data.put(bizOperatorGroupKey, bizOpergrp);
						}
					}
					continue;
				}
				// 未匹配到人员组时给出的提示
				String errorInfo = "";
				// Checker and second-checker failures report the person as invalid or in a group
				// of the wrong type; operator failures report an operator/group mismatch.
				if ("checker".equals(bizOperatorKey) || "checker2nd".equals(bizOperatorKey)) {
					errorInfo = String.format(ResManager.loadKDString("单据:【%1s】:%2s %3s 失效或者所属业务组类型不是库管组",
							"BillTplImportOp_8", "scmc-im-opplugin", new Object[0]), billNo, operatorName, key);
				} else {
					errorInfo = String.format(ResManager.loadKDString("单据:【%1s】:%2s和%3s不匹配",
							"BillTplImportOp_8", "scmc-im-opplugin", new Object[0]), billNo, operatorName,
							operatorGroupName);
				}
				// The failure is logged at the row's start index and the row is removed through
				// the iterator, so it is never saved.
				logger.log(startIndex, errorInfo).fail();
				// 盘点人组没有匹配到数据，则在import单据上删除该数据
				rowIterator.remove();
				continue;
			}
			// 库管组有数据，库管员无数据 排除不存在复盘人（复盘组）但是库管组有数据的情况
			if (bizOperatorgroup != null && !"checker2nd".equals(bizOperatorKey)) {
				// 移除库管组
				data.remove(bizOperatorGroupKey);
			}
		}
	}

	/**
	 * 业务操作人组，缓存key为 人员编号 + '_' + 人员组编号，以及单独的人员编号
	 * value为人员分录id到人员组id的映射
	 */
	protected void cache4BizOperator(Set<Object> bizOperatorNums, Set<Object> bizOpergrpnumbers, Long orgId) {
		// With no person numbers, no query runs and the cache stays empty, so every row naming a
		// person later fails to match.
		if (bizOperatorNums.isEmpty()) {
			return;
		}
		QFilter operFilter = new QFilter("entryentity.operatornumber", "in", bizOperatorNums);
		// Without group numbers, every group in the organization that contains those persons is
		// loaded.
		if (!bizOpergrpnumbers.isEmpty()) {
			operFilter.and("number", "in", bizOpergrpnumbers);
		}
		// Limits the groups to those the organization may use under base-data control.
		QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
		Map<Object, DynamicObject> bizOperatorGrps = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
				"id,number,createorg,entryentity.id,entryentity.operatornumber", new QFilter[] { operFilter, qFilter });
		for (DynamicObject bizOperatorGrp : bizOperatorGrps.values()) {
			String grpNum = bizOperatorGrp.getString("number");
			DynamicObjectCollection entryentity = bizOperatorGrp.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryentity) {
				String operatorNum = entry.getString("operatornumber");
				// Operator P01 in group G1 yields keys "P01_G1" and "P01", both pointing to the
				// same {entryId: groupId} map.
				String key = operatorNum + '_' + grpNum;
				Map<Object, Object> pkValueMap = new HashMap<>(1);
				pkValueMap.put(entry.getPkValue(), bizOperatorGrp.getPkValue());
				bizOperatorMap.put(key, pkValueMap);
				// 如果存在两个组下面相同的operator，那么后面的覆盖前面的
				bizOperatorMap.put(operatorNum, pkValueMap);
			}
		}
	}
}
