/*
 * Sends inventory bills to the costing service's synchronous AUDIT call, guarding each bill with a
 * row in t_im_taskcollaborate. validate builds a slim copy of each bill and stops quietly unless
 * both system-linkage parameters are enabled. It rejects any bill that already has such a row,
 * writes one row per bill in its own transaction, and then calls the service. Messages the service
 * returns for a bill id become errors on the matching bill.
 */
package kd.scmc.im.validator.tpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.SystemCallParamHelper;

/**
 * 实时移动生成存货核算单
 */
public class BillTplCalSyncValidator extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(BillTplCalSyncValidator.class);

	@Override
	public void validate() {
		try (TraceSpan span = Tracer.create("BillTplCalSyncValidator", "validate")) {
			// 没有单据时直接返回
			if (this.dataEntities == null || this.dataEntities.length <= 0) {
				return;
			}

			List<Object> pkIds = new ArrayList<>(this.dataEntities.length);
			List<DynamicObject> invBills = new ArrayList<>(this.dataEntities.length);
			Map<Integer, Long> entityMap = new HashMap<>(this.dataEntities.length);
			// The first bill's type is used for every copy and for the marker rows, so every bill
			// is treated as that type.
			String dynamicObjectName = this.dataEntities[0].getDataEntity().getDynamicObjectType().getName();
			MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(dynamicObjectName);
			String mainOrgName = dataEntityType.getMainOrg();
			// 构造传给存货核算的单据数据
			for (ExtendedDataEntity entity : this.dataEntities) {
				DynamicObject dataEntity = entity.getDataEntity();
				// Each copy is a new object carrying only the id, bill number, main organization,
				// status, auditor, business time and book date.
				DynamicObject invBill = BusinessDataServiceHelper.newDynamicObject(dynamicObjectName);
				invBill.set("id", dataEntity.get("id"));
				invBill.set("billno", dataEntity.get("billno"));
				invBill.set(mainOrgName, dataEntity.get(mainOrgName));
				invBill.set("billstatus", dataEntity.get("billstatus"));
				invBill.set("auditor", dataEntity.get("auditor"));
				invBill.set("biztime", dataEntity.get("biztime"));
				invBill.set("bookdate", dataEntity.get("bookdate"));
				invBills.add(invBill);
				// The bill's index is mapped to its primary key, cast to Long, so service results
				// keyed by bill id can be routed back to the right entity.
				entityMap.put(entity.getDataEntityIndex(), (Long) dataEntity.getPkValue());
				pkIds.add(dataEntity.getPkValue());
			}

			//供应链系统联用参数
			if (!SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0001")) {
				// If either parameter is off, nothing is locked or sent and no error is raised.
				logger.info("系统联用参数未启用,不调用核算服务：" + dynamicObjectName + "|AUDIT|" + pkIds);
				return;
			}
			if (!SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0005")) {
				logger.info("启用业财一体化参数未启用,不调用核算服务：" + dynamicObjectName + "|AUDIT|" + pkIds);
				return;
			}

			//校验业务是否在任务协同异步执行中，加锁
			String requestId = RequestContext.get().getRequestId();
			// A missing request id is generated and stored on the request context, so every marker
			// row written below carries the same id.
			if (requestId == null) {
				requestId = DB.genStringId("t_im_taskcollaborate");
				RequestContext.get().setRequestId(requestId);
			}
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append("select fid, fbillid from t_im_taskcollaborate where ", new Object[0]);
			sqlBuilder.appendIn("fbillid", pkIds.toArray());
			// An existing row for a bill means a sync for it is still in progress. The data set is
			// closed in finally even if reading it fails.
			DataSet dataSet = DB.queryDataSet(this.getClass().getName(), new DBRoute("scm"), sqlBuilder);
			Set<Object> existBills = new HashSet<>(16);
			try {
				for (Row row : dataSet) {
					existBills.add(row.get("fbillid"));
				}
			} finally {
				dataSet.close();
			}
			for (ExtendedDataEntity entity : this.dataEntities) {
				DynamicObject dataEntity = entity.getDataEntity();
				Object pkValue = dataEntity.getPkValue();
				String billNum = dataEntity.getString("billno");
				if (existBills.contains(pkValue)) {
					String message = String.format(ResManager.loadKDString("%s同步核算的业务未完成，请稍后重试。", "BillTplCalSyncValidator_1",
							"scmc-im-opplugin", new Object[0]), billNum);
					this.addMessage(entity, message, ErrorLevel.Error);
				}
			}

			ValidateResult validateResult = this.getValidateResult();
			List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
			// Any recorded error, such as a single lock conflict above, stops the whole batch
			// before markers are written or the service is called.
			if (!allErrorInfo.isEmpty()) {
				return;
			}

			String insertSql = "insert into t_im_taskcollaborate (fid, fbillid, fentitynum, frequestid, fcreatetime) values (?, ?, ?, ?, ?)";
			List<Object[]> insertParams = new ArrayList<>(16);
			Date date = new Date();
			for (Object pkId : pkIds) {
				long id = getId();
				Object[] param = {id, pkId, dynamicObjectName, requestId, date};
				insertParams.add(param);
			}
			//独立事务持久化到数据库，并提交事务
			try (TXHandle tx = TX.requiresNew()) {
				// TX.requiresNew gives the insert its own transaction, separate from the
				// operation's.
				DB.executeBatch(new DBRoute("scm"), insertSql, insertParams);
			}

			// 调用存货核算
			try {
				// The service receives AUDIT, a null second argument and the slim copies, and it
				// returns bill id to error text; bills with no entry get no error.
				Map<Long, String> syncResult = (Map<Long, String>) DispatchServiceHelper
						.invokeBizService("fi", "cal", "CalBizService", "doServiceSync", new Object[]{"AUDIT", null, invBills.toArray(new DynamicObject[0])});
				for (Map.Entry<Integer, Long> entry : entityMap.entrySet()) {
					Long billId = entry.getValue();
					if (syncResult.get(billId) != null) {
						ExtendedDataEntity dataEntity = this.dataEntities[entry.getKey()];
						this.addMessage(dataEntity, syncResult.get(billId), ErrorLevel.Error);
						logger.info("调用核算接口返回的错误信息：" + syncResult.get(billId));
					}
				}
			} catch (Exception e) {
				logger.error(e);
				// Any failure, including a null result, is logged and replaced by a generic
				// localized exception that aborts the operation.
				throw new KDBizException(
						ResManager.loadKDString("调用核算实时移动生成核算单、凭证接口失败！", "BillTplCalSyncValidator_0", "scmc-im-opplugin", new Object[0]));
			}
		}
	}

	private long getId() {
		return DB.genLongId("t_im_taskcollaborate");
	}
}
