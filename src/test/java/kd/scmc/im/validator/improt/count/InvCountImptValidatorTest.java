/*
 * Tests the inventory count import validator on one JSON example: the printed messages per bill
 * and the quantities written back into entry rows. Variants edit the scenario JSON in a lambda
 * before the run and derive their expected text from EXPECTED by string replacement, so a change
 * to EXPECTED carries over to them.
 */
package kd.scmc.im.validator.improt.count;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.scmc.im.Scenarios;

class InvCountImptValidatorTest {

    private static final String EXAMPLE = "examples/invcount-impt-validator.json";

    /**
     * Column order of row(); the expected strings in gainAndLossPerUnit follow it, so moving or
     * adding a field means rewriting all of them.
     */
    private static final String[] FIELDS = {"qty", "qtyunit2nd", "checkqty", "checkqtyunit2nd", "baseqty", "checkbaseqty",
            "gainqty", "lossqty", "basegainqty", "baselossqty", "gainqty2nd", "lossqty2nd"};

    /**
     * PD-001 and PD-002 pass, PD-003 collects five errors in one bracketed list and PD-004 gets
     * one; entryCommentIsChecked inserts its error right after the PD-001 line of this text.
     */
    private static final String EXPECTED = "bill PD-001\nbill PD-002\nbill PD-003\n"
            + "  Error: [库管员不属于库存组织下可用的库管组。, 复盘人失效或者所属业务组类型不是库管组, "
            + "编码为D02的部门不是库存组织ORG01下可用的库存部门。, 请输入取值范围为【0<=复盘数量<=9999999999999】的数量, "
            + "仅手工新增行允许‘跟踪号’、‘配置号’字段引入。]\n"
            + "bill PD-004\n  Error: [盘点人失效或者所属业务组类型不是库管组]\n";

    @Test
    void example() throws Exception {
        // every bill is checked, also after an invalid one
        assertEquals(EXPECTED, Scenarios.messages(HostRunner.run(EXAMPLE)));
    }

    @Test
    void laterBillOfAnotherOrgAndSameTrackNumber() throws Exception {
        String out = Scenarios.messages(Scenarios.print(EXAMPLE, scenario -> {
            JSONObject data = scenario.getJSONObject("data");
            data.getJSONArray("bos_org").add(JSON.parse("{\"id\": 2, \"number\": \"ORG02\", \"name\": \"二分厂\"}"));
            // PD-003 的账存行已有同一跟踪号
            data.getJSONArray("im_invcountbill").getJSONObject(2).getJSONArray("billentry").getJSONObject(1)
                    .put("tracknumber", JSON.parse("{\"entity\": \"bd_tracknumber\", \"id\": 1}"));
            JSONObject bill = scenario.getJSONArray("bills").getJSONObject(3);
            bill.put("org", JSON.parse("{\"entity\": \"bos_org\", \"id\": 2}"));
            bill.put("dept", JSON.parse("{\"entity\": \"bos_adminorg\", \"id\": 51}"));
        }));
        // Once PD-003's stored row carries track number 1, no bill may report the track-number
        // import error that PD-003 has in EXPECTED, and the department of the moved fourth bill is
        // checked against ORG02, its new org.
        assertFalse(out.contains("跟踪号"), out);
        assertTrue(out.contains("编码为D01的部门不是库存组织ORG02下可用的库存部门。"), out);
    }

    /** 各单位的盘盈盘亏：按包录入、只录复盘数量、只录复盘辅助数量、无辅助单位物料、未启用复盘 */
    @Test
    void gainAndLossPerUnit() throws Exception {
        List<DynamicObject> bills = Scenarios.validate(new InvCountImptValidator(), EXAMPLE);
        // Columns follow FIELDS; in row 0, qty 12 packs gives qtyunit2nd 12 × 0.25 = 3 and baseqty
        // 12 × 6 = 72, and checkqty 11 gives checkbaseqty 11 × 6 = 66.
        List<DynamicObject> rows = bills.get(0).getDynamicObjectCollection("billentry");
        // 12 包账存、复盘 11 包：基本单位按 6 件/包，辅助数量按 1/4 箱/包推算
        assertEquals("12 3 11 2.75 72 66 1 0 6 0 0.25 0", row(rows.get(0)));
        // 只录复盘 7 包：复盘辅助数量 7 × 0.25 = 1.75 箱（主单位到辅助单位的换算率）
        assertEquals("0 0 7 1.75 0 42 0 1 0 6 0 0.25", row(rows.get(1)));
        // 只录复盘 1.5 箱：复盘基本数量 36 件，复盘数量 36 / 6 = 6 包
        assertEquals("0 0 6 1.5 null 36 2 0 12 0 0.5 0", row(rows.get(2)));
        // 无辅助单位：辅助数量字段清空
        assertEquals("95 null 96 null 95 96 0 4 0 4 null null", row(rows.get(3)));
        // 未启用复盘：由 3 箱推算 12 包、72 件，复盘字段清空
        assertEquals("12 3 null null 72 null 2 0 12 0 0.5 0", row(bills.get(1).getDynamicObjectCollection("billentry").get(0)));
    }

    @Test
    void entryCommentIsChecked() throws Exception {
        String out = Scenarios.print(EXAMPLE, scenario -> {
            JSONObject comment = new JSONObject();
            comment.put("zh_CN", "长".repeat(256));
            // 256 characters in zh_CN, one over the 255 the expected message allows, set on
            // PD-001's first row only.
            scenario.getJSONArray("bills").getJSONObject(0).getJSONArray("billentry").getJSONObject(0).put("entrycomment", comment);
        });
        assertEquals(EXPECTED.replace("bill PD-001\n", "bill PD-001\n  Error: [备注不能超过255个字符。]\n"), Scenarios.messages(out));
    }

    /**
     * Each value is cast to BigDecimal, so a field of another type would throw ClassCastException,
     * and null prints as "null". stripTrailingZeros turns 72.0000 into 72, and toPlainString keeps
     * 70 from printing as 7E+1.
     */
    private static String row(DynamicObject row) {
        StringBuilder sb = new StringBuilder();
        for (String field : FIELDS) {
            Object v = row.get(field);
            sb.append(sb.length() == 0 ? "" : " ").append(v == null ? "null" : ((BigDecimal) v).stripTrailingZeros().toPlainString());
        }
        return sb.toString();
    }
}
