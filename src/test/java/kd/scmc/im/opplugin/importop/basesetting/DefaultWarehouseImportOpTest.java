/*
 * Runs the default warehouse import example and checks that two rows are saved. Rows with a
 * missing or unpermitted organization, or with an unknown material group, location, material or
 * warehouse, are reported by row number.
 */
package kd.scmc.im.opplugin.importop.basesetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class DefaultWarehouseImportOpTest {

    @Test
    void checksMaterialOrGroupWarehouseAndLocation() throws Exception {
        String out = HostRunner.run("examples/default-warehouse-import.json");
        assertTrue(out.contains("save: saved 2"), out);
        assertTrue(out.contains("row 9: 库存组织不能为空。"), out);
        assertTrue(out.contains("row 4: 编码为:MG02的物料分类不存在或已禁用。"), out);
        assertTrue(out.contains("row 5: 编码为L02的仓位不存在或已禁用。"), out);
        assertTrue(out.contains("row 6: 编码为:M003的物料不存在。"), out);
        assertTrue(out.contains("row 7: 编码为WH02的仓库不存在或已禁用或不是审核状态。"), out);
        // the user's ORG02 permission is for another form
        assertTrue(out.contains("row 8: 库存组织没有权限或者不是库存组织。"), out);
        // A matched material number is saved with its resolved id, 101 here.
        assertTrue(out.contains("\"materialnumber\":{\"number\":\"M001\",\"id\":101}"), out);
        // a blank location means no default location
        assertTrue(out.contains("\"defaultlocation\":{\"number\":\"\"}"), out);
    }
}
