/*
 * Checks the count bill import: update-only writing to an existing bill, matching stock keepers to
 * keeper groups, and validating checkers. It also checks that batch-wide refusals end the run with
 * a single error line.
 */
package kd.scmc.im.opplugin.importop.count;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;
import kd.scmc.im.Scenarios;

class InvCountImportOpTest {

    @Test
    void matchesOperatorsAndDropsUnmatchedRows() throws Exception {
        String out = HostRunner.run("examples/invcount-import.json");
        assertTrue(out.contains("save: saved 1"), out);
        assertTrue(out.contains("row 3: 单据:【PD-001】:库管员和库管组不匹配"), out);
        assertTrue(out.contains("row 4: 单据:【PD-001】:盘点人 E08 失效或者所属业务组类型不是库管组"), out);
        assertTrue(out.contains("\"checker\":{\"number\":\"E02\",\"id\":12}"), out);
        // The saved bill keeps keeper group id 1, bill status A and creation type 1.
        assertTrue(out.contains("\"operatorgroup\":{\"id\":1},\"billstatus\":\"A\",\"billcretype\":\"1\""), out);
        // 更新引入写回已有的盘点表，不新增
        assertTrue(out.contains("\nstored im_invcountbill: {\"id\":1,\"billno\":\"PD-001\""), out);
        // Splitting on a newline followed by "stored " counts stored records, and exactly one is
        // expected.
        assertEquals(1, out.split("\nstored ").length - 1, out);
    }

    @Test
    void rowsAfterOneWithoutOperatorAndRowsOfOtherOrgsAreMatched() throws Exception {
        // Removes the first row's operator and adds row 5 for ORG02, whose operator E05 belongs to
        // that organization's group G03.
        String out = run(s -> {
            Scenarios.addSecondOrg(s.getJSONObject("data"), "E05");
            first(s).remove("operator");
            s.getJSONArray("rows").add(JSON.parse("{\"startIndex\": 5, \"data\": {\"billno\": \"PD-001\", \"org\": {\"number\": \"ORG02\"},"
                    + " \"operator\": {\"number\": \"E05\"}, \"checker\": {\"number\": \"E05\"}, \"checker2nd\": {\"number\": \"E05\"}}}"));
        });
        assertTrue(out.contains("save: saved 2"), out);
        assertTrue(out.contains("row 3: 单据:【PD-001】:库管员和库管组不匹配"), out);
        // E05 resolves to id 31, the group entry id that addSecondOrg sets.
        assertTrue(out.contains("\"operator\":{\"number\":\"E05\",\"id\":31}"), out);
    }

    @Test
    void batchIsRefusedBeforeAnyRow() throws Exception {
        // Each edit fails before any row is handled, so the whole output is the error line: a
        // new-import type, an unknown bill number, or a missing second checker.
        assertEquals("error: 盘点表只允许更新引入\n", run(s -> s.getJSONObject("options").put("importtype", "new")));
        assertEquals("error: 单据编码不存在\n", run(s -> first(s).put("billno", "PD-999")));
        assertEquals("error: 盘点表已开启复盘，请输入复盘人\n", run(s -> first(s).remove("checker2nd")));
    }

    private static JSONObject first(JSONObject scenario) {
        return scenario.getJSONArray("rows").getJSONObject(0).getJSONObject("data");
    }

    /**
     * Prints the example scenario after applying the given edit to its JSON.
     */
    private static String run(Consumer<JSONObject> change) throws Exception {
        return Scenarios.print("examples/invcount-import.json", change);
    }
}
