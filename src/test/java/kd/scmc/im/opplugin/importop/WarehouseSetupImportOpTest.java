package kd.scmc.im.opplugin.importop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;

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
        JSONObject scenario = JSON.parseObject(Files.readString(Paths.get("examples/warehouse-setup-import.json")));
        scenario.put("user", "2");
        Path file = Files.createTempFile("warehousesetup", ".json");
        Files.write(file, scenario.toJSONString().getBytes(StandardCharsets.UTF_8));
        String out = HostRunner.run(file.toString());
        assertTrue(out.startsWith("save: nothing saved\n"), out);
        assertTrue(out.contains("row 2: 库存组织没有权限或者不是库存组织。"), out);
        assertTrue(!out.contains("saved: "), out);
    }
}
