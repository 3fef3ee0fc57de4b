/*
 * Tests a validator that checks each bill's computed book date against the current period start
 * and the closing date of its own owner's cost book, and for initial-inventory bills also the
 * owner's init state and the rows' stock-in dates. Variants made with run() drop the costing app,
 * switch to im_initbill, or add bills without owner or book date.
 */
package kd.scmc.im.validator.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;
import kd.scmc.im.Scenarios;

class BillTplCalCloseCheckValidatorTest {

    private static final String EXAMPLE = "examples/bill-tpl-cal-close-check-validator.json";

    /**
     * CGRK-002 (2024-01-20) lies before the period start 2024-02-01 and on or before the closing
     * date 2024-01-31, so it fails both; CGRK-003 fails the closing check with a date equal to its
     * closing date 2024-02-29, so equality counts.
     */
    private static final String EXPECTED = """
                bill CGRK-001
                bill CGRK-002
                  Error: 当前计算后记账日期【2024-01-20】小于存货核算成本账簿编码【CB-HN】名称【华南成本账簿】的核算当前期间的开始日期【2024-02-01】
                  Error: 当前计算后记账日期【2024-01-20】小于等于货主编码【HN01】名称【华南公司】的核算关账日期【2024-01-31】，不能审核当前及以前记账日期单据，请先修改记账日期或者先反关账再进行操作。
                bill CGRK-003
                  Error: 当前计算后记账日期【2024-02-29】小于存货核算成本账簿编码【CB-HD】名称【华东成本账簿】的核算当前期间的开始日期【2024-03-01】
                  Error: 当前计算后记账日期【2024-02-29】小于等于货主编码【HD01】名称【华东公司】的核算关账日期【2024-02-29】，不能审核当前及以前记账日期单据，请先修改记账日期或者先反关账再进行操作。
                bill CGRK-004
                """;

    @Test
    void checksComputedBookDateAgainstItsOwnersPeriods() throws Exception {
        // each bill only against its own owner's periods: CGRK-002 of 华南 not against 华东's
        assertEquals(EXPECTED, Scenarios.messages(HostRunner.run(EXAMPLE)));
    }

    @Test
    void withoutCostingAppEveryBillPasses() throws Exception {
        String out = run(s -> s.getJSONObject("data").remove("bos_app"));
        assertFalse(out.contains("Error"), out);
    }

    @Test
    void initBillFailsOnFinishedInitOrOnDatesFromPeriodStart() throws Exception {
        // Two initial bills: CSKC-001 of owner 102 (华南) dated in January, CSKC-002 of owner 101
        // (华东) dated in March.
        Consumer<JSONObject> initBills = s -> {
            s.put("entity", "im_initbill");
            s.put("bills", JSON.parseArray("""
                    [{"id": 1, "billno": "CSKC-001", "bookdate": "2024-01-15",
                      "billentry": [{"owner": {"entity": "bos_org", "id": 102}, "stockindate": "2024-01-10"}]},
                     {"id": 2, "billno": "CSKC-002", "bookdate": "2024-03-15",
                      "billentry": [{"owner": {"entity": "bos_org", "id": 101}, "stockindate": "2024-03-10"}]}]"""));
        };
        // 货主已结束初始化：只报该错误，入库日期和记账日期不再校验
        String out = run(initBills);
        assertEquals("""
                bill CSKC-001
                  Error: 入库货主【华南公司】在存货核算模块已结束初始化，不允许录入初始库存单。
                bill CSKC-002
                  Error: 入库货主【华东公司】在存货核算模块已结束初始化，不允许录入初始库存单。
                """, out);

        // 未结束初始化：入库日期、记账日期大于等于期间开始日期的报错，早于的不报
        out = run(initBills.andThen(s -> s.getJSONObject("data").getJSONArray("cal_costbook")
                .forEach(book -> ((JSONObject) book).put("finishinit", false))));
        // The output is split at the CSKC-002 header so each assertion sees one bill's lines only.
        String bill1 = out.substring(0, out.indexOf("bill CSKC-002"));
        String bill2 = out.substring(out.indexOf("bill CSKC-002"));
        // CSKC-001's January dates lie before CB-HN's start 2024-02-01 and pass, while CSKC-002's
        // 2024-03-10 and 2024-03-15 are on or after CB-HD's start 2024-03-01, so both fail.
        assertFalse(bill1.contains("开始日期"), out);
        assertTrue(bill2.contains("分录第1行，当前计算后入库日期【2024-03-10】大于等于存货核算成本账簿编码【CB-HD】"), out);
        assertTrue(bill2.contains("当前计算后记账日期【2024-03-15】大于等于存货核算成本账簿编码【CB-HD】名称【华东成本账簿】的核算当前期间的开始日期【2024-03-01】"), out);
        assertFalse(bill2.contains("CB-HN"), out);
        assertFalse(out.contains("已结束初始化"), out);
    }

    @Test
    void billWithoutOwnerOrBookDate() throws Exception {
        // 无货主的单据不按批内其他货主校验
        String noOwner = "{\"id\": 9, \"billno\": \"NO-OWNER\", \"bookdate\": \"2023-01-01\", \"billentry\": [{\"qty\": 1}]}";
        // Despite its 2023-01-01 date the owner-less bill passes, and the rest of EXPECTED is
        // unchanged.
        String out = run(s -> s.getJSONArray("bills").set(0, JSON.parseObject(noOwner)));
        assertEquals(EXPECTED.replace("bill CGRK-001", "bill NO-OWNER"), out);

        // 算不出记账日期的单据不校验，其后的单据照常校验
        out = run(s -> s.getJSONArray("bills").add(0,
                JSON.parseObject("{\"id\": 8, \"billno\": \"NO-DATE\", \"billentry\": [{\"owner\": {\"entity\": \"bos_org\", \"id\": 101}}]}")));
        assertEquals("bill NO-DATE\n" + EXPECTED, out);
    }

    /**
     * Applies a change to the loaded example, runs it and returns the messages.
     */
    private static String run(Consumer<JSONObject> change) throws Exception {
        return Scenarios.messages(Scenarios.print(EXAMPLE, change));
    }
}
