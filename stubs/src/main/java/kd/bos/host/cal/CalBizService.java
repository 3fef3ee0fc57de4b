/*
 * Stand-in for the host platform (not the real one): the costing app's real-time sync service. It keeps one
 * cost record ("cal_costrecord") per bill it takes, under the cost book ("cal_costbook") of the bill's org.
 */
package kd.bos.host.cal;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CalBizService {

    /**
     * Takes each bill into costing; a bill whose org keeps no cost book, or that already has a cost record,
     * is not taken. Answers bill id to error text for the bills not taken.
     */
    public static Map<Long, String> doServiceSync(String operation, Object extParam, DynamicObject[] bills) {
        Map<Long, String> errors = new HashMap<>();
        for (DynamicObject bill : bills) {
            Long billId = (Long) bill.getPkValue();
            String entity = bill.getDynamicObjectType().getName();
            DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache("cal_costbook", new QFilter("owner", "=", bill.get("org")).toArray());
            if (book == null) {
                errors.put(billId, String.format("单据%s的组织没有成本账簿，不能生成核算成本记录。", bill.getString("billno")));
                continue;
            }
            QFilter recorded = new QFilter("billid", "=", billId).and("entity", "=", entity);
            if (!BusinessDataServiceHelper.loadFromCache("cal_costrecord", recorded.toArray()).isEmpty()) {
                errors.put(billId, String.format("单据%s已生成核算成本记录。", bill.getString("billno")));
                continue;
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_costrecord");
            record.set("billid", billId);
            record.set("entity", entity);
            record.set("billno", bill.get("billno"));
            record.set("costbook", book);
            record.set("bookdate", bill.get("bookdate"));
            record.set("operation", operation);
            DataStore.save("cal_costrecord", record);
        }
        return errors;
    }
}
