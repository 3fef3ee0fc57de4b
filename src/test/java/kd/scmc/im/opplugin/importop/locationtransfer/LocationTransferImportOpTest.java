/*
 * Drives the location-transfer import plugin through scenario runs and asserts on the printed
 * text: a count of saved bills, per-row error messages that carry the bill number, and JSON
 * fragments of the saved bills. The first test uses the stored scenario as it is. The second edits
 * the parsed scenario in memory through Scenarios.print before it runs. Every check is a substring
 * match, so each expected fragment must follow the printed key order exactly.
 */
package kd.scmc.im.opplugin.importop.locationtransfer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.host.HostRunner;
import kd.scmc.im.Scenarios;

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
        // The matched operator keeps the number given in the row and gains id 11.
        assertTrue(out.contains("\"operator\":{\"number\":\"E01\",\"id\":11}"), out);
        // a group without an operator is dropped
        assertTrue(out.contains("\"billno\":\"HWZY-004\",\"biztype\":{\"number\":\"BT01\"},\"org\":{\"number\":\"ORG01\"},\"billentry\""), out);
    }

    @Test
    void billsWithoutOrWithUnknownBizTypeAreCheckedAndOperatorsMatchPerOrg() throws Exception {
        // The lambda changes the parsed scenario before it runs, so the stored example stays as
        // the first test reads it.
        String out = Scenarios.print("examples/location-transfer-import.json", scenario -> {
            // Adds a second org to the data with operator number E05, which the added HWZY-006 row
            // uses under ORG02.
            Scenarios.addSecondOrg(scenario.getJSONObject("data"), "E05");
            JSONArray rows = scenario.getJSONArray("rows");
            // The first row gets the unknown business type BT99.
            rows.getJSONObject(0).getJSONObject("data").put("biztype", JSON.parse("{\"number\": \"BT99\"}"));
            // The fourth row loses its business type altogether.
            rows.getJSONObject(3).getJSONObject("data").remove("biztype");
            rows.add(JSON.parse("{\"startIndex\": 7, \"data\": {\"billno\": \"HWZY-006\", \"biztype\": {\"number\": \"BT01\"}, \"org\": {\"number\": \"ORG02\"},"
                    + " \"operator\": {\"number\": \"E05\"}, \"operatorgroup\": {\"number\": \"G03\"}, \"billentry\": [{\"material\": {\"number\": \"M001\"}}]}}"));
        });
        // One more bill saves here than in the unmodified run.
        assertTrue(out.contains("save: saved 3"), out);
        // the unknown business type of the first bill stops no later check
        assertTrue(out.contains("row 4: 单据:HWZY-003库存组织不存在"), out);
        // no default line type without a known business type, the master name still filled
        assertTrue(out.contains("\"billno\":\"HWZY-001\",\"biztype\":{\"number\":\"BT99\"},\"org\":{\"number\":\"ORG01\"},"
                + "\"operator\":{\"number\":\"E01\",\"id\":11},\"operatorgroup\":{\"number\":\"G01\"},\"billentry\":[{\"material\":{\"number\":\"M001\"},\"materialname\":\"螺栓\"}"), out);
        // Without a business type, HWZY-004 has no biztype key and no line type, but its entry
        // still gets the master name.
        assertTrue(out.contains("\"billno\":\"HWZY-004\",\"org\":{\"number\":\"ORG01\"},\"billentry\":[{\"material\":{\"number\":\"M001\"},\"materialname\":\"螺栓\"}]"), out);
        // E05 is matched under ORG02 and gets id 31.
        assertTrue(out.contains("\"operator\":{\"number\":\"E05\",\"id\":31}"), out);
    }
}
