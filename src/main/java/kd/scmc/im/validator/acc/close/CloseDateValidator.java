/*
 * Checks inventory bills before an operation goes ahead: each bill's book date must not fall
 * before its business date, and it must be later than the closing date of every organization and
 * warehouse pair the bill touches. validate first recomputes book dates and compares them with
 * business dates. getAllOrgWarehouseMap then walks the bill entries to fill two maps: one groups
 * warehouse IDs under each organization ID for the closing-date lookup, and one is keyed
 * "orgId,warehouseId" and holds each bill's index and book date. addCheckMessage matches the
 * closing dates it gets back against the second map by that key.
 */
package kd.scmc.im.validator.acc.close;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.acct.CloseAcctHelper;
import kd.scmc.im.consts.InvBalanceConst;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;

public class CloseDateValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		// The transfer-side organization, warehouse and location fields are added so they are
		// loaded on the bills, because getAllOrgWarehouseMap reads inorg, outorg, inwarehouse and
		// outwarehouse for several bill types.
		Set<String> fields = super.preparePropertys();

		fields.add("inwarehouse");
		fields.add("outwarehouse");
		fields.add("inlocation");
		fields.add("outlocation");
		fields.add("inorg");
		fields.add("outorg");

		return fields;
	}

	/**
	 * addCheckMessage fills the five placeholders in order: organization name, warehouse name, the
	 * bill's book date, the closing date and the operation name.
	 */
	private String getMessageFormat() {
		return ResManager.loadKDString(
				"库存组织[%1$s]的仓库[%2$s]当前计算后记账日期[%3$s]小于等于已关账日期[%4$s]，不能%5$s当前及以前记账日期单据，请先修改记账日期或者先反关账再进行操作。",
				"CloseDateValidator_0", "scmc-im-opplugin");
	}

	@Override
	public void validate() {
		try (TraceSpan span = Tracer.create("CloseDateValidator", "validate")) {
			// An empty or missing batch produces no messages.
			if (CommonUtils.isNull(dataEntities)) {
				return;
			}
			// 当前单据是否是核算关账将要过滤掉的
			if (!InvBalanceConst.getBalBillList().contains(getEntityKey())) {
				// Bill types outside the balance bill list get neither the business-date check nor
				// the closing-date check.
				return;
			}
			for (ExtendedDataEntity entity : dataEntities) {
				DynamicObject bill = entity.getDataEntity();
				String billNo = bill.getString("billno");
				// 撤销提交和反审核不重新计算记账日期
				if (!"unaudit".equals(getOperateKey()) && !"unsubmit".equals(getOperateKey())) {
					// For every other operation the book date is recomputed on the bill itself, so
					// the value read next, and the one getAllOrgWarehouseMap reads later, is the
					// recalculated date.
					CloseDateHelper.initBookDate(entityKey, bill);
				}

				Date bookDate = bill.getDate("bookdate");
				Date bizDate = bill.getDate("biztime");
				// A missing date skips only the business-date check here; a bill with a book date
				// is still collected for the closing-date check below.
				if (bizDate == null || bookDate == null) {
					continue;
				}

				// Both dates go through DateUtils.getDate before they are compared, and only a
				// book date strictly before the business date is an error; equal dates pass.
				bookDate = DateUtils.getDate(bookDate);
				bizDate = DateUtils.getDate(bizDate);

				// 记账日期小于业务日期的报错
				if (bookDate.before(bizDate)) {
					String content = String.format(
							ResManager.loadKDString(
									"%1$s单据%2$s，当前计算后记账日期[%3$s]小于业务日期[%4$s]，%5$s失败，请修改记账日期",
									"CloseDateValidator_1", "scmc-im-opplugin"),
							this.getOperationName(), billNo, DateUtils.getDateString(bookDate),
							DateUtils.getDateString(bizDate), this.getOperationName());
					this.addMessage(entity, content, ErrorLevel.Error);
				}
			}

			// key 组织ID,仓库ID Value，单据索引及计算后的记账日期
			HashMap<String, HashMap<Integer, Date>> dateIndexMap = new HashMap<>(16);
			// The loop above adds messages but keeps failing bills, so every bill is also
			// collected here, and dateIndexMap is filled as a side effect of this call.
			HashMap<Long, Set<Long>> orgWarehouseMap = getAllOrgWarehouseMap(dateIndexMap);
			// If no organization and warehouse pair was found, there is no closing date to check
			// against.
			if (orgWarehouseMap.isEmpty()) {
				return;
			}

			// 获取各组织仓库的关账日期
			Map<String, DynamicObject> resultMap = CloseAcctHelper.getCloseDateMap(orgWarehouseMap);
			// addCheckMessage looks up each entry of the result in dateIndexMap by its key, so the
			// result must use the same "orgId,warehouseId" keys that getAllOrgWarehouse builds.
			addCheckMessage(dateIndexMap, resultMap);
		}
	}

	private HashMap<Long, Set<Long>> getAllOrgWarehouseMap(HashMap<String, HashMap<Integer, Date>> dateIndexMap) {

		// warehouseMap 组织维度下所有仓库的列表
		HashMap<Long, Set<Long>> orgWarehouseMap = new HashMap<>(16);

		// These three bill types are matched on the validator's entity key, while the special
		// cases inside the loop are matched on each bill's own type name.
		boolean isAssBill = this.getEntityKey().equals("im_assembbill");
		boolean isAdjBill = this.getEntityKey().equals("im_adjustbill");
		boolean isDisBill = this.getEntityKey().equals("im_disassemblebill");

		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject bill = entity.getDataEntity();
			// 特殊单据过滤
			if (null == bill || isSkip(bill)) {
				continue;
			}

			Date bookDate = bill.getDate("bookdate"); // 条件中只考虑记账日期
			if (null == bookDate) {
				continue;
			}

			DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
			DynamicObject orgDyc = bill.getDynamicObject("org");
			// Each entry adds its main warehouse paired with the bill organization, and the bill
			// type then decides which extra pairs the same entry adds.
			for (DynamicObject item : entry) {
				// 主仓库
				DynamicObject warehouseDyc = item.getDynamicObject("warehouse");
				getAllOrgWarehouse(entity, orgWarehouseMap, dateIndexMap, orgDyc, warehouseDyc, bookDate);
				if (bill.getDataEntityType().getName().equals("im_transdirbill")) {
					// 调出组织及仓库校验
					DynamicObject outOrg = bill.getDynamicObject("outorg");
					DynamicObject outWarehouseDyc = item.getDynamicObject("outwarehouse");
					getAllOrgWarehouse(entity, orgWarehouseMap, dateIndexMap, outOrg, outWarehouseDyc, bookDate);
				}
				if (bill.getDataEntityType().getName().equals("im_transoutbill")) {
					// For im_transoutbill the in-warehouse is registered twice, once under the
					// bill organization and once under the in-organization, so one warehouse ID
					// can appear under both organizations.
					dealOrgAndWareHouse(dateIndexMap, orgWarehouseMap, entity, bill, bookDate, item, "org",
							"inwarehouse");
					dealOrgAndWareHouse(dateIndexMap, orgWarehouseMap, entity, bill, bookDate, item, "inorg",
							"inwarehouse");
				}
				if (bill.getDataEntityType().getName().equals("im_transinbill")) {
					dealOrgAndWareHouse(dateIndexMap, orgWarehouseMap, entity, bill, bookDate, item, "org",
							"outwarehouse");
					dealOrgAndWareHouse(dateIndexMap, orgWarehouseMap, entity, bill, bookDate, item, "outorg",
							"outwarehouse");
				}

				// An im_purinbill also registers its out-warehouse under the bill organization,
				// and an im_saloutbill below registers its in-warehouse the same way.
				if (bill.getDataEntityType().getName().equals("im_purinbill")) {
					DynamicObject org = bill.getDynamicObject("org");
					DynamicObject outWarehouseDyc = item.getDynamicObject("outwarehouse");
					getAllOrgWarehouse(entity, orgWarehouseMap, dateIndexMap, org, outWarehouseDyc, bookDate);
				}

				if (bill.getDataEntityType().getName().equals("im_saloutbill")) {
					DynamicObject org = bill.getDynamicObject("org");
					DynamicObject inWarehouseDyc = item.getDynamicObject("inwarehouse");
					getAllOrgWarehouse(entity, orgWarehouseMap, dateIndexMap, org, inWarehouseDyc, bookDate);
				}

				// 需要校验转换后仓库的单据
				if (!isAssBill && !isAdjBill && !isDisBill) {
					continue;
				}

				// 转换后仓库
				DynamicObjectCollection afterEntryDycs = item.getDynamicObjectCollection("afterentity");
				for (DynamicObject afterDyc : afterEntryDycs) {
					DynamicObject afterWarehouseDyc = afterDyc.getDynamicObject("warehouse1");
					// Converted rows reuse the bill organization, paired with each row's
					// warehouse1.
					getAllOrgWarehouse(entity, orgWarehouseMap, dateIndexMap, orgDyc, afterWarehouseDyc, bookDate);
				}
			}
		}

		return orgWarehouseMap;
	}

	private void dealOrgAndWareHouse(HashMap<String, HashMap<Integer, Date>> dateIndexMap,
			HashMap<Long, Set<Long>> orgWarehouseMap, ExtendedDataEntity entity, DynamicObject bill, Date bookDate,
			DynamicObject item, String orgField, String warehouseField) {
		// 按指定字段取组织和仓库校验
		DynamicObject org = bill.getDynamicObject(orgField);
		DynamicObject warehouseDyc = item.getDynamicObject(warehouseField);

		getAllOrgWarehouse(entity, orgWarehouseMap, dateIndexMap, org, warehouseDyc, bookDate);
	}

	/**
	 * Returns true when the bill type has an isinitbill field set to true, or when the type is
	 * im_initbill; the field check comes first, so getBoolean is only called on types that have
	 * the field.
	 */
	private boolean isSkip(DynamicObject invBill) {

		// 特殊单据过滤,初始化单据不校验
		boolean isExist = MetaDataHelper.isExistField(invBill.getDataEntityType(), "isinitbill");
		boolean check = isExist && invBill.getBoolean("isinitbill");
		boolean initCheck = "im_initbill".equals(invBill.getDataEntityType().getName());
		if (check || initCheck) {
			return true;
		}

		return false;
	}

	private void getAllOrgWarehouse(ExtendedDataEntity entity, HashMap<Long, Set<Long>> orgWarehouseMap,
			HashMap<String, HashMap<Integer, Date>> dateIndexMap, DynamicObject org, DynamicObject warehouse,
			Date bookDate) {
		// A null organization or warehouse adds nothing, so an entry with no warehouse on a given
		// side is ignored.
		if (CommonUtils.isNull(org) || CommonUtils.isNull(warehouse)) {
			return;
		}

		// Example: organization 100 and warehouse 200 add 200 to the set under 100 and store the
		// bill's index with its book date under "100,200". The inner map is keyed by bill index,
		// so several entries of one bill that hit the same pair collapse into one record, and each
		// bill gets at most one message per pair.
		orgWarehouseMap.computeIfAbsent((Long) org.getPkValue(), k -> new HashSet<Long>());
		orgWarehouseMap.get(org.getPkValue()).add((Long) warehouse.getPkValue());

		StringBuilder orgWareHBuilder = new StringBuilder();
		orgWareHBuilder.append(org.getPkValue());
		orgWareHBuilder.append(",");
		orgWareHBuilder.append(warehouse.getPkValue());
		String orgWarehouseKey = orgWareHBuilder.toString();
		dateIndexMap.computeIfAbsent(orgWarehouseKey, k -> new HashMap<>(16));
		HashMap<Integer, Date> dateSetHashMap = dateIndexMap.get(orgWarehouseKey);
		dateSetHashMap.put(entity.getDataEntityIndex(), bookDate);
	}

	private void addCheckMessage(HashMap<String, HashMap<Integer, Date>> dateIndexMap,
			Map<String, DynamicObject> resultMap) {
		for (Map.Entry<String, DynamicObject> item : resultMap.entrySet()) {

			HashMap<Integer, Date> dateIndex = dateIndexMap.get(item.getKey());
			for (Map.Entry<Integer, Date> indexDate : dateIndex.entrySet()) {
				Date indexDateVal = indexDate.getValue(); // 存在需要校验的日期
				Date closeDate = item.getValue().getDate("closedate");
				// A book date equal to the closing date fails as well as an earlier one, because
				// compareTo returns 0 and passes this test.
				if (indexDateVal.compareTo(closeDate) <= 0) {
					String orgName = item.getValue().getDynamicObject("org").getString("name");
					String warehouseName = item.getValue().getDynamicObject("warehouse").getString("name");
					// The stored index addresses dataEntities directly, so it relies on
					// getDataEntityIndex matching the array position; the operation name is
					// trimmed when present.
					this.addMessage(this.dataEntities[indexDate.getKey()],
							String.format(this.getMessageFormat(), orgName, warehouseName,
									DateUtils.getDateString(indexDateVal),
									DateUtils.getDateString(item.getValue().getDate("closedate")),
									this.getOperationName() == null ? this.getOperationName()
											: this.getOperationName().trim()),
							ErrorLevel.Error);
				}
			}
		}
	}
}
