/*
 * Checks the warehouse start-date validator against printed messages. The first test uses a stored
 * scenario. The second builds a scenario inline with five constructor args, so org and warehouse
 * are read from entries together with an out-org/out-warehouse pair. It writes that scenario to a
 * JUnit temp directory before running it.
 */
package kd.scmc.im.validator.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.HostRunner;
import kd.scmc.im.Scenarios;

class StartDateValidatorTest {

    @Test
    void example() throws Exception {
        // PI-002 fails because its date falls before the start date. PI-003 meets the opposite
        // rule: a date equal to the start date fails a "must be less than" check.
        assertEquals("bill PI-001\nbill PI-002\n"
                + "  Error: 当前计算后记账日期[2024-02-20]必须大于等于仓库[原料仓]的启用日期[2024-03-01]。\n"
                + "bill PI-003\n"
                + "  Error: 当前计算后记账日期[2024-03-01]必须小于仓库原料仓的启用日期[2024-03-01]。\n"
                + "bill PI-004\n", Scenarios.messages(HostRunner.run("examples/start-date-validator.json")));
    }

    /** 5 参数构造：组织在分录上，出库组织仓库也校验；无记账日期字段的单据按业务日期 */
    @Test
    void orgInEntryChecksOutPairOnBusinessDate(@TempDir Path dir) throws Exception {
        // Warehouse 21 starts on 2024-04-01 under org 2 but on 2024-01-01 under org 1, so the same
        // warehouse passes or fails depending on the org it is paired with.
        String scenario = """
                {"plugin": "kd.scmc.im.validator.general.StartDateValidator",
                 "args": ["org", "warehouse", "outorg", "outwarehouse", true],
                 "entity": "im_otheroutbill", "operation": "audit", "operationName": "审核", "user": "1",
                 "data": {"bos_org": [{"id": 1, "name": "库存组织一"}, {"id": 2, "name": "库存组织二"}],
                          "bd_warehouse": [{"id": 11, "name": "原料仓"}, {"id": 21, "name": "二号仓"}],
                          "im_warehousesetup": [
                            {"id": 601, "org": {"entity": "bos_org", "id": 1}, "warehouse": {"entity": "bd_warehouse", "id": 11}, "startdate": "2024-03-01"},
                            {"id": 602, "org": {"entity": "bos_org", "id": 2}, "warehouse": {"entity": "bd_warehouse", "id": 21}, "startdate": "2024-04-01"},
                            {"id": 603, "org": {"entity": "bos_org", "id": 1}, "warehouse": {"entity": "bd_warehouse", "id": 21}, "startdate": "2024-01-01"}]},
                 "bills": [{"billno": "OO-001", "biztime": "2024-03-01",
                            "billentry": [{"org": {"entity": "bos_org", "id": 1}, "warehouse": {"entity": "bd_warehouse", "id": 11},
                                           "outorg": {"entity": "bos_org", "id": 2}, "outwarehouse": {"entity": "bd_warehouse", "id": 21}}]},
                           {"billno": "OO-002", "biztime": "2024-03-01",
                            "billentry": [{"org": {"entity": "bos_org", "id": 1}, "warehouse": {"entity": "bd_warehouse", "id": 21}}]}]}
                """;
        Path file = Files.writeString(dir.resolve("scenario.json"), scenario);
        // For OO-001, the in pair (org 1, warehouse 11) starts on 2024-03-01, equal to the bill
        // date, and passes; the out pair (org 2, warehouse 21) starts on 2024-04-01 and fails.
        // OO-002 pairs warehouse 21 with org 1 and passes.
        assertEquals("bill OO-001\n  Error: 业务日期[2024-03-01]必须大于等于仓库[二号仓]的启用日期[2024-04-01]。\nbill OO-002\n",
                Scenarios.messages(HostRunner.run(file.toString())));
    }
}
