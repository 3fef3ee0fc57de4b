package kd.scmc.im.opplugin.importop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.scmc.im.Scenarios;

class WarehouseSetupImportOpTest {

    @Test
    void keepsValidRowsEnabledWithoutFullNegativeStock() throws Exception {
        String out = HostRunner.run("examples/warehouse-setup-import.json");
        assertTrue(out.contains("save: saved 1"), out);
        assertTrue(out.contains("row 7: 库存组织不能为空。"), out);
        // ORG03 is permitted but has no inventory function
        assertTrue(out.contains("row 3: 库存组织没有权限或者不是库存组织。"), out);
        assertTrue(out.contains("row 4: 编码为WH02的仓库不存在或已禁用或不是审核状态。"), out);
        // M002 belongs to ORG02's base data only
        assertTrue(out.contains("row 5: 编码为:M002的物料不存在。"), out);
        assertTrue(out.contains("row 6: 编码为:E02的业务员不存在或不为库存组类型的业务员。"), out);
        assertTrue(out.contains("\"isallowallneginv\":false"), out);
        assertTrue(out.contains("\"enable\":\"1\""), out);
    }

    @Test
    void userWithoutPermissionSavesNothing() throws Exception {
        String out = Scenarios.print("examples/warehouse-setup-import.json", scenario -> scenario.put("user", "2"));
        assertTrue(out.startsWith("save: nothing saved\n"), out);
        assertTrue(out.contains("row 2: 库存组织没有权限或者不是库存组织。"), out);
        assertTrue(!out.contains("stored "), out);
    }
}
