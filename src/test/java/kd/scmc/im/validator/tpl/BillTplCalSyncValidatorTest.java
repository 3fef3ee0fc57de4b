/*
 * Tests a validator that, on audit of purchase receipts, writes a lock row per bill into
 * t_im_taskcollaborate and creates a cal_costrecord for each bill that can be synced. Runs share
 * the DataStore and database, so a second validation sees the locks of the first; lockRows and
 * costRecordBills read that shared state back.
 */
package kd.scmc.im.validator.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.host.DataStore;
import kd.bos.host.HostRunner;
import kd.bos.host.JsonRecords;
import kd.scmc.im.Scenarios;

class BillTplCalSyncValidatorTest {

    private static final String EXAMPLE = "examples/bill-tpl-cal-sync-validator.json";

    @Test
    void locksBillsAndSyncsThemToCosting() throws Exception {
        String out = HostRunner.run(EXAMPLE);
        // CGRK-001 is synced; CGRK-002 fails because its org has no cost book, and CGRK-003
        // because a cost record for it already exists.
        assertEquals("""
                bill CGRK-001
                bill CGRK-002
                  Error: 单据CGRK-002的组织没有成本账簿，不能生成核算成本记录。
                bill CGRK-003
                  Error: 单据CGRK-003已生成核算成本记录。
                stored cal_costrecord: {"billid":1001,"entity":"im_purinbill","billno":"CGRK-001","costbook":"CB-HD","bookdate":"2024-03-10","operation":"AUDIT","id":100005}
                """, out);
        // All three bills are locked, the failing ones included.
        assertEquals(List.of("1001 im_purinbill", "1002 im_purinbill", "1003 im_purinbill"), lockRows());
        // 1003 is in the example data already, as it is all that is left when nothing syncs, and
        // 1001 is the new record.
        assertEquals(List.of(1003L, 1001L), costRecordBills());
    }

    @Test
    void lockedBillsFailAndAreNotSyncedAgain() throws Exception {
        // The scenario is kept so that validate() can rebuild the same bills after the run.
        JSONObject scenario = Scenarios.load(EXAMPLE);
        HostRunner.run(EXAMPLE);
        // 锁行已在独立事务中提交：再次审核时每张单据都报同步未完成，不再调用核算
        ValidateResult result = validate(scenario, new ValidateResult());
        assertEquals(List.of("CGRK-001同步核算的业务未完成，请稍后重试。", "CGRK-002同步核算的业务未完成，请稍后重试。",
                "CGRK-003同步核算的业务未完成，请稍后重试。"), messages(result));
        assertEquals(3, lockRows().size());
        assertEquals(List.of(1003L, 1001L), costRecordBills());

        // 前面的校验器已有错误：不加锁，也不调用核算
        DataStore.clear();
        JsonRecords.loadData(scenario.getJSONObject("data"));
        ValidateResult earlier = new ValidateResult();
        // A pre-existing error in the result, which validate() fills rather than replaces.
        earlier.getAllErrorInfo().add(new OperateErrorInfo(1, "earlier", ErrorLevel.Error));
        assertEquals(List.of("earlier"), messages(validate(scenario, earlier)));
        assertEquals(List.of(), lockRows());
        assertEquals(List.of(1003L), costRecordBills());
    }

    @Test
    void parameterOffLocksAndSyncsNothing() throws Exception {
        // Each parameter is switched off on its own, by setting the value of its first record to
        // false.
        for (String param : new String[] {"sbs_intersystemcallconf", "sbs_scmcapplevelparam"}) {
            String out = Scenarios.print(EXAMPLE,
                    scenario -> scenario.getJSONObject("data").getJSONArray(param).getJSONObject(0).put("value", false));
            assertEquals("bill CGRK-001\nbill CGRK-002\nbill CGRK-003\n", out, param);
            assertEquals(List.of(), lockRows(), param);
            assertEquals(List.of(1003L), costRecordBills(), param);
        }
    }

    /** 在当前库上对场景单据执行校验器 */
    private static ValidateResult validate(JSONObject scenario, ValidateResult result) {
        // Builds each bill as an im_purinbill record with its array index, runs the validator as
        // the audit operation and returns the result it was given, so errors already in it stay.
        JSONArray bills = scenario.getJSONArray("bills");
        ExtendedDataEntity[] entities = new ExtendedDataEntity[bills.size()];
        for (int i = 0; i < entities.length; i++) {
            entities[i] = new ExtendedDataEntity(JsonRecords.toObject(DataStore.type("im_purinbill"), bills.getJSONObject(i)), i);
        }
        BillTplCalSyncValidator validator = new BillTplCalSyncValidator();
        validator.initialize("im_purinbill", "audit", "审核", entities, result);
        validator.validate();
        return result;
    }

    private static List<String> messages(ValidateResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * Ordered by fbillid so the list compare does not depend on insert order; every lock row must
     * carry a request id.
     */
    private static List<String> lockRows() {
        DataSet rows = DB.queryDataSet("test", new DBRoute("scm"),
                new SqlBuilder().append("select fbillid, fentitynum, frequestid from t_im_taskcollaborate order by fbillid"));
        List<String> locks = new ArrayList<>();
        for (Row row : rows) {
            assertTrue(row.get("frequestid") != null);
            locks.add(row.get("fbillid") + " " + row.get("fentitynum"));
        }
        rows.close();
        return locks;
    }

    private static List<Object> costRecordBills() {
        return DataStore.records("cal_costrecord").stream().map(r -> r.get("billid")).collect(Collectors.toList());
    }
}
