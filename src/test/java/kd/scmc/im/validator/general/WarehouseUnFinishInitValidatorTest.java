/*
 * Checks the unfinished-initialisation validator, which reports each org and warehouse pair whose
 * setup record is not finished. The two inline tests share the DATA fragment: org 1 has warehouse
 * 11 finished and 21 unfinished, and org 2 has 21 unfinished. Each test builds a scenario string
 * around DATA, writes it to scenario.json in the temp directory, and compares the raw output.
 */
package kd.scmc.im.validator.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.HostRunner;

class WarehouseUnFinishInitValidatorTest {

    @TempDir
    Path dir;

    /**
     * DATA is a fragment, not a full object: it starts with the data key and ends with a comma, so
     * it only works spliced between the header fields and the bills array.
     */
    private static final String DATA = """
            "data": {"bos_org": [{"id": 1, "name": "库存组织一"}, {"id": 2, "name": "库存组织二"}],
                     "bd_warehouse": [{"id": 11, "name": "原料仓"}, {"id": 21, "name": "二号仓"}],
                     "im_warehousesetup": [
                       {"id": 601, "org": {"entity": "bos_org", "id": 1}, "warehouse": {"entity": "bd_warehouse", "id": 11}, "isfinishinit": true},
                       {"id": 602, "org": {"entity": "bos_org", "id": 1}, "warehouse": {"entity": "bd_warehouse", "id": 21}, "isfinishinit": false},
                       {"id": 603, "org": {"entity": "bos_org", "id": 2}, "warehouse": {"entity": "bd_warehouse", "id": 21}, "isfinishinit": false}]},
            """;

    @Test
    void example() throws Exception {
        // This test reads its own stored scenario, not DATA.
        assertEquals("bill TO-001\nbill TO-002\n"
                + "  Error: 库存组织[库存组织二]的仓库[二号仓]未结束初始化，不允许进行库存业务。\n"
                + "bill TO-003\n"
                + "  Error: 库存组织[库存组织一]的仓库[成品仓]未结束初始化，不允许进行库存业务。\n"
                + "bill TO-004\n", HostRunner.run("examples/warehouse-unfinish-init-validator.json"));
    }

    /** 期初采购入库不校验；采购入库的 outwarehouse 按主组织校验 */
    @Test
    void purchaseInSkipsInitialBillsAndChecksOutWarehouseUnderMainOrg() throws Exception {
        // The text block is appended after DATA and carries the scenario's closing brace.
        String scenario = "{\"plugin\": \"kd.scmc.im.validator.general.WarehouseUnFinishInitValidator\","
                + "\"entity\": \"im_purinbill\", \"operation\": \"submit\", \"user\": \"1\"," + DATA + """
                 "bills": [{"billno": "PI-001", "isinitbill": true, "org": {"entity": "bos_org", "id": 1},
                            "billentry": [{"warehouse": {"entity": "bd_warehouse", "id": 21}}]},
                           {"billno": "PI-002", "isinitbill": false, "org": {"entity": "bos_org", "id": 1},
                            "billentry": [{"warehouse": {"entity": "bd_warehouse", "id": 11}, "outwarehouse": {"entity": "bd_warehouse", "id": 21}}]}]}
                """;
        // PI-001 is skipped despite its unfinished warehouse 21. PI-002's main warehouse 11 is
        // finished, so the single error comes from outwarehouse 21 checked under org 1.
        assertEquals("bill PI-001\nbill PI-002\n  Error: 库存组织[库存组织一]的仓库[二号仓]未结束初始化，不允许进行库存业务。\n", run(scenario));
    }

    /** 5 参数构造：组织在分录上，出库组织与出库仓库也校验 */
    @Test
    void orgInEntryChecksOutPair() throws Exception {
        String scenario = "{\"plugin\": \"kd.scmc.im.validator.general.WarehouseUnFinishInitValidator\","
                + "\"args\": [\"org\", \"warehouse\", \"outorg\", \"outwarehouse\", true],"
                + "\"entity\": \"im_otheroutbill\", \"operation\": \"submit\", \"user\": \"1\"," + DATA + """
                 "bills": [{"billno": "OO-001",
                            "billentry": [{"org": {"entity": "bos_org", "id": 1}, "warehouse": {"entity": "bd_warehouse", "id": 11},
                                           "outorg": {"entity": "bos_org", "id": 2}, "outwarehouse": {"entity": "bd_warehouse", "id": 21}}]}]}
                """;
        // The in pair (org 1, warehouse 11) is finished, but the out pair (org 2, warehouse 21) is
        // not, which gives one error.
        assertEquals("bill OO-001\n  Error: 库存组织[库存组织二]的仓库[二号仓]未结束初始化，不允许进行库存业务。\n", run(scenario));
    }

    /**
     * Returns HostRunner's output unfiltered, so the expected text includes every printed line.
     */
    private String run(String scenario) throws Exception {
        Path file = Files.writeString(dir.resolve("scenario.json"), scenario);
        return HostRunner.run(file.toString());
    }
}
