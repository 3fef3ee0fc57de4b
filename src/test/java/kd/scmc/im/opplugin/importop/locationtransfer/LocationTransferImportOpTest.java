package kd.scmc.im.opplugin.importop.locationtransfer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class LocationTransferImportOpTest {

    @Test
    void fillsNamesAndLineTypesAndMatchesOperators() throws Exception {
        String out = HostRunner.run("examples/location-transfer-import.json");
        assertTrue(out.contains("save: saved 2"), out);
        assertTrue(out.contains("row 4: 单据:HWZY-003库存组织不存在"), out);
        assertTrue(out.contains("row 6: 单据:HWZY-005库存组织为空"), out);
        assertTrue(out.contains("row 3: 单据:HWZY-002库管员和库管组不匹配"), out);
        // default line type and master name for M001; the given line type and the disposable material's name stay
        assertTrue(out.contains("{\"material\":{\"number\":\"M001\"},\"linetype\":{\"name\":\"物资\",\"importprop\":\"number\",\"number\":\"LT010\"},\"materialname\":\"螺栓\"}"), out);
        assertTrue(out.contains("{\"material\":{\"number\":\"M002\"},\"materialname\":\"现场采购件\",\"linetype\":{\"number\":\"LT020\"}}"), out);
        assertTrue(out.contains("\"operator\":{\"number\":\"E01\",\"id\":11}"), out);
        // a group without an operator is dropped
        assertTrue(out.contains("\"billno\":\"HWZY-004\",\"biztype\":{\"number\":\"BT01\"},\"org\":{\"number\":\"ORG01\"},\"billentry\""), out);
    }
}
