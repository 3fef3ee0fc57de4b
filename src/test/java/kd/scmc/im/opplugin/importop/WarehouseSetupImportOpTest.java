/*
 * Runs the warehouse setup import example and checks the row-level messages for missing,
 * unpermitted or non-inventory organizations and for unknown warehouses, materials and operators.
 * It also checks that a user without permission saves nothing, and that one-row batches given to a
 * single plug-in still find a material added to an organization seen in an earlier batch.
 */
package kd.scmc.im.opplugin.importop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.host.DataStore;
import kd.bos.host.HostRunner;
import kd.bos.host.JsonRecords;
import kd.scmc.im.Scenarios;

class WarehouseSetupImportOpTest {

    @Test
    void keepsValidRowsEnabledWithoutFullNegativeStock() throws Exception {
        // The printed output is searched by each assertion and is also shown when an assertion
        // fails.
        String out = HostRunner.run("examples/warehouse-setup-import.json");
        assertTrue(out.contains("save: saved 1"), out);
        assertTrue(out.contains("row 7: 库存组织不能为空。"), out);
        // ORG03 is permitted but has no inventory function
        assertTrue(out.contains("row 3: 库存组织没有权限或者不是库存组织。"), out);
        assertTrue(out.contains("row 4: 编码为WH02的仓库不存在或已禁用或不是审核状态。"), out);
        // M002 belongs to ORG02's base data only
        assertTrue(out.contains("row 5: 编码为:M002的物料不存在。"), out);
        assertTrue(out.contains("row 6: 编码为:E02的业务员不存在或不为库存组类型的业务员。"), out);
        // The saved setup must have all-negative-stock disallowed and enable status 1.
        assertTrue(out.contains("\"isallowallneginv\":false"), out);
        assertTrue(out.contains("\"enable\":\"1\""), out);
    }

    @Test
    void userWithoutPermissionSavesNothing() throws Exception {
        String out = Scenarios.print("examples/warehouse-setup-import.json", scenario -> scenario.put("user", "2"));
        // As user 2 the very first row is refused, and no line containing "stored " may appear.
        assertTrue(out.startsWith("save: nothing saved\n"), out);
        assertTrue(out.contains("row 2: 库存组织没有权限或者不是库存组织。"), out);
        assertTrue(!out.contains("stored "), out);
    }

    @Test
    void laterBatchLoadsNewMaterialsOfACachedOrg() throws Exception {
        JSONObject data = Scenarios.load("examples/warehouse-setup-import.json").getJSONObject("data");
        // Adds material M003, id 3, with inventory info created in organization id 1, so the
        // second batch meets a material the first batch never looked up.
        data.getJSONArray("bd_material").add(JSON.parse("{\"id\": 3, \"number\": \"M003\", \"name\": \"螺母\"}"));
        data.getJSONArray("bd_materialinventoryinfo").add(JSON.parse("{\"id\": 103, \"masterid\": {\"entity\": \"bd_material\", \"id\": 3},"
                + " \"createorg\": {\"entity\": \"bos_org\", \"id\": 1}, \"enable\": \"1\", \"status\": \"C\"}"));
        // Clearing the store before loading keeps records from earlier tests out of this one.
        DataStore.clear();
        JsonRecords.loadData(data);
        // The import runs as user 1, who is permitted in the first test's scenario.
        RequestContext.get().setUserId("1");
        List<ImportBillData> rows = new ArrayList<>();
        for (String material : new String[] {"M001", "M003"}) {
            // Rows are numbered by position plus 2, so M001 is row 2 and M003 is row 3.
            rows.add(new ImportBillData(JSON.parseObject("{\"org\": {\"number\": \"ORG01\"}, \"warehouse\": {\"number\": \"WH01\"},"
                    + " \"materialentity\": [{\"materialnumber\": {\"number\": \"" + material + "\"}}], \"operatorentity\": []}"), rows.size() + 2));
        }
        // the host hands the rows over in batches of one, to the same plug-in
        WarehouseSetupImportOp plugin = new WarehouseSetupImportOp() {
            @Override
            protected boolean isForceBatch() {
                return true;
            }

            @Override
            protected int getBatchImportSize() {
                return 1;
            }
        };
        ImportLogger logger = new ImportLogger();
        plugin.importData("im_warehousesetup", rows, logger);
        // An empty log means both materials were found, and two stored records mean both rows were
        // saved.
        assertEquals(List.of(), logger.getLines());
        assertEquals(2, DataStore.records("im_warehousesetup").size());
    }
}
