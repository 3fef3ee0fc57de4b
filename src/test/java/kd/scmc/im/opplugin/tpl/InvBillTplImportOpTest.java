/*
 * Runs the bill-template import plugin on scenarios and checks its printed output. It checks how
 * many bills save and the per-row messages for a missing org, an unknown material, an overlong
 * auxiliary-property value and a mismatched operator group. It also checks the JSON written for
 * saved entries. The last two tests change the scenario through Scenarios.print: one adds a second
 * org and alters business types, the other switches the entity to im_initbill.
 */
package kd.scmc.im.opplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.host.HostRunner;
import kd.scmc.im.Scenarios;

class InvBillTplImportOpTest {

    @Test
    void checksMaterialsAndAuxptyAndMatchesOperators() throws Exception {
        String out = HostRunner.run("examples/bill-tpl-import.json");
        assertTrue(out.contains("save: saved 1"), out);
        assertTrue(out.contains("row 6: 单据:QTRK-005库存组织为空"), out);
        assertTrue(out.contains("row 3: 单据:QTRK-002编码为:M009的物料不存在"), out);
        // 51 characters fail only for a manual-input property; 50 pass
        assertTrue(out.contains("row 4: 单据:QTRK-003辅助属性批注值不能超过50个字符"), out);
        assertTrue(out.contains("row 5: 单据:QTRK-004库管员和库管组不匹配"), out);
        // A found material gains its id, its master id and name, and the default line type LT010.
        assertTrue(out.contains("{\"material\":{\"number\":\"M002\",\"id\":102},\"materialname\":\"垫圈\","
                + "\"linetype\":{\"name\":\"物资\",\"importprop\":\"number\",\"number\":\"LT010\"},\"materialmasterid\":2}"), out);
        assertTrue(out.contains("\"operator\":{\"number\":\"E01\",\"id\":11}"), out);
        // The operator group is resolved to an id reference, here 1.
        assertTrue(out.contains("\"operatorgroup\":{\"id\":1}"), out);
    }

    @Test
    void billsWithoutOrWithUnknownBizTypeAreCheckedAndOperatorsMatchPerOrg() throws Exception {
        String out = Scenarios.print("examples/bill-tpl-import.json", scenario -> {
            Scenarios.addSecondOrg(scenario.getJSONObject("data"), "E03");
            JSONArray rows = scenario.getJSONArray("rows");
            rows.getJSONObject(0).getJSONObject("data").put("biztype", JSON.parse("{\"number\": \"BT99\"}"));
            rows.getJSONObject(4).getJSONObject("data").remove("biztype");
            // The added QTRK-006 has no business type and belongs to ORG02, whose operator E03
            // comes from addSecondOrg.
            rows.add(JSON.parse("{\"startIndex\": 7, \"data\": {\"billno\": \"QTRK-006\", \"org\": {\"number\": \"ORG02\"},"
                    + " \"operator\": {\"number\": \"E03\"}, \"operatorgroup\": {\"number\": \"G03\"}, \"billentry\": [{\"material\": {\"number\": \"M001\"}}]}}"));
        });
        assertTrue(out.contains("save: saved 2"), out);
        // the unknown business type of the first bill stops no later check
        assertTrue(out.contains("row 3: 单据:QTRK-002编码为:M009的物料不存在"), out);
        assertTrue(out.contains("row 6: 单据:QTRK-005库存组织为空"), out);
        assertTrue(out.contains("\"billentry\":[{\"material\":{\"number\":\"M001\",\"id\":101},\"auxpty\""), out);
        // no business type: no line type, the material is still found; ORG02's operator in ORG02's group
        assertTrue(out.contains("\"operator\":{\"number\":\"E03\",\"id\":31}"), out);
        // In the ORG02 bill, M001 resolves to a different id (103) than in the ORG01 bill (101).
        assertTrue(out.contains("\"billentry\":[{\"material\":{\"number\":\"M001\",\"id\":103},\"materialname\":\"螺栓\",\"materialmasterid\":1}]"), out);
        // This is checked over the whole output: no saved entry receives LT010 in this run.
        assertFalse(out.contains("\"number\":\"LT010\""), out);
    }

    @Test
    void initialBillGetsNoLineType() throws Exception {
        // Only the entity changes to im_initbill; the same rows still save one bill with master id
        // 2, and no linetype key appears anywhere.
        String out = Scenarios.print("examples/bill-tpl-import.json", scenario -> scenario.put("entity", "im_initbill"));
        assertTrue(out.contains("save: saved 1"), out);
        assertTrue(out.contains("\"materialmasterid\":2"), out);
        assertFalse(out.contains("linetype"), out);
    }
}
