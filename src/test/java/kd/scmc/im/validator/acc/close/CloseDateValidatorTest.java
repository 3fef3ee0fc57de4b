/*
 * Checks the close-date validator's messages. The first test runs a stored scenario and filters
 * its output through Scenarios.messages. The second builds a scenario inline, puts the entity and
 * operation into placeholders, and writes it to a temp file for each run. In the inline data only
 * warehouse 12 of org 1 is closed, on 2024-02-29, and bill AJ-001 has business date 2024-02-10. An
 * error therefore appears only when the check reaches warehouse 12.
 */
package kd.scmc.im.validator.acc.close;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.HostRunner;
import kd.scmc.im.Scenarios;

class CloseDateValidatorTest {

    /**
     * JUnit injects a fresh temp directory for each test, and run overwrites scenario.json in it
     * on every call.
     */
    @TempDir
    Path dir;

    @Test
    void example() throws Exception {
        assertEquals("bill TO-001\nbill TO-002\n"
                + "  Error: 库存组织[库存组织一]的仓库[原料仓]当前计算后记账日期[2024-02-20]小于等于已关账日期[2024-02-29]，不能提交当前及以前记账日期单据，请先修改记账日期或者先反关账再进行操作。\n"
                + "  Error: 库存组织[库存组织二]的仓库[二号仓]当前计算后记账日期[2024-02-20]小于等于已关账日期[2024-02-29]，不能提交当前及以前记账日期单据，请先修改记账日期或者先反关账再进行操作。\n"
                + "bill TO-003\n"
                + "  Error: 提交单据TO-003，当前计算后记账日期[2024-03-08]小于业务日期[2024-03-10]，提交失败，请修改记账日期\n"
                + "bill TO-004\n", Scenarios.messages(HostRunner.run("examples/close-date-validator.json")));
    }

    /** 转换后仓库按主组织校验；反审核不重新计算记账日期；不在余额单据列表的单据不校验 */
    @Test
    void afterRowsUnauditAndBillsOutsideTheList() throws Exception {
        // ENTITY and OP are replaced as plain text and case matters, so the lowercase keys such as
        // entity and operation stay untouched.
        String scenario = """
                {"plugin": "kd.scmc.im.validator.acc.close.CloseDateValidator", "entity": "ENTITY",
                 "operation": "OP", "operationName": "审核", "user": "1",
                 "data": {"bos_org": [{"id": 1, "name": "库存组织一"}],
                          "bd_warehouse": [{"id": 11, "name": "原料仓"}, {"id": 12, "name": "成品仓"}],
                          "im_closeaccount": [{"id": 501, "org": {"entity": "bos_org", "id": 1},
                              "warehouse": {"entity": "bd_warehouse", "id": 12}, "closedate": "2024-02-29"}]},
                 "bills": [{"billno": "AJ-001", "biztime": "2024-02-10",
                            "org": {"entity": "bos_org", "id": 1},
                            "billentry": [{"warehouse": {"entity": "bd_warehouse", "id": 11},
                                "afterentity": [{"warehouse1": {"entity": "bd_warehouse", "id": 12}}]}]}]}
                """;
        // The entry's own warehouse 11 is not closed. The error names the after-row warehouse1,
        // 12, checked under org 1, and carries the operation name from the scenario.
        assertEquals("bill AJ-001\n  Error: 库存组织[库存组织一]的仓库[成品仓]当前计算后记账日期[2024-02-10]小于等于已关账日期[2024-02-29]，"
                + "不能审核当前及以前记账日期单据，请先修改记账日期或者先反关账再进行操作。\n",
                run(scenario.replace("ENTITY", "im_adjustbill").replace("OP", "audit")));
        // The same bill under unaudit prints only its header line.
        assertEquals("bill AJ-001\n", run(scenario.replace("ENTITY", "im_adjustbill").replace("OP", "unaudit")));
        // Under im_invcountbill, audit prints no error for this bill either.
        assertEquals("bill AJ-001\n", run(scenario.replace("ENTITY", "im_invcountbill").replace("OP", "audit")));
    }

    /**
     * Writes the scenario to a fixed file name and returns only the filtered messages of the run.
     */
    private String run(String scenario) throws Exception {
        Path file = Files.writeString(dir.resolve("scenario.json"), scenario);
        return Scenarios.messages(HostRunner.run(file.toString()));
    }
}
