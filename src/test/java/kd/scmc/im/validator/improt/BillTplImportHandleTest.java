/*
 * Exercises the bill import handler on a stored scenario with several bills. The output starts
 * with error lines, followed by a bill line whose JSON holds the converted entries. The first test
 * checks units, rounded quantities, second units, tax and gift discounts across bill types. The
 * other tests change the scenario in memory through Scenarios.print to reach unit-conversion
 * errors, discount types and a material without a master reference. Every check is a substring
 * match on printed JSON, so keys must appear in output order.
 */
package kd.scmc.im.validator.improt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;
import kd.scmc.im.Scenarios;

class BillTplImportHandleTest {

    private static final String EXAMPLE = "examples/bill-import-handle.json";

    @Test
    void convertsBillsOfEachType() throws Exception {
        String out = HostRunner.run(EXAMPLE);
        // The unmodified run prints an amount-overflow error before the first bill line.
        assertTrue(out.startsWith("error: 金额超出最大值，请修改数量或单价。\nbill: "), out);
        // 采购入库：单位默认为库存单位，数量按精度舍入，辅助数量反算，税额按含税单价，赠品全额折扣
        assertTrue(out.contains("\"qty\":\"36\",\"auxpty\":{\"value\":\"{\\\"color\\\":\\\"RED\\\"}\"}"), out);
        assertTrue(out.contains("\"unit2nd\":\"BOX\",\"qtyunit2nd\":\"3\""), out);
        assertTrue(out.contains("\"invoicesupplier\":\"SUP02\",\"unit\":\"PCS\""), out);
        // 360 × 13% = 46.8 tax, and 360 + 46.8 = 406.8.
        assertTrue(out.contains("\"taxrate\":\"13\",\"deductiblerate\":\"13\",\"price\":\"10\",\"discountamount\":\"0\",\"amount\":\"360\",\"taxamount\":\"46.8\",\"amountandtax\":\"406.8\""), out);
        assertTrue(out.contains("\"baseqty\":\"2.5\""), out);
        // For the gift line the discount equals the gross amount, 125, which leaves an amount of
        // 0.
        assertTrue(out.contains("\"taxrate\":\"9\",\"price\":\"0.0459\",\"discountamount\":\"125\",\"amount\":\"0\""), out);
        // 产品入库、销售出库（期初）、期初单据
        assertTrue(out.contains("\"qty\":\"2.35\",\"price\":96,\"materialmasterid\":11,\"baseunit\":\"PCS\",\"baseqty\":\"28\",\"unit2nd\":\"BOX\",\"qtyunit2nd\":\"2.33\",\"amount\":\"225.6\""), out);
        // Amounts follow quantity × price: 2.35 × 96 = 225.6 in the assertion above. Here 60 + 7.8
        // tax at 13% = 67.8, which is 22.6 / 1.13 = 20 net per unit.
        assertTrue(out.contains("\"taxrate\":\"13\",\"priceandtax\":\"22.6\",\"discountamount\":\"0\",\"amount\":\"60\",\"taxamount\":\"7.8\",\"amountandtax\":\"67.8\",\"materialcost\":\"3.02\""), out);
        assertTrue(out.contains("\"amount\":\"50.01\",\"unit\":\"PCS\""), out);
        assertTrue(out.contains("\"price\":\"5.5567\""), out);
    }

    @Test
    void reportsUnitsWithoutMaterialOrRate() throws Exception {
        // The added conversion 33 links units 2 and 4 for material 11 at 500:1.
        String out = run(s -> {
            // M01 与克之间只有箱的换算，没有到基本单位件的换算
            JSONObject conv = new JSONObject(true);
            conv.put("id", 33);
            conv.put("material", ref("bd_material", 11));
            conv.put("srcunit", ref("bd_measureunits", 2));
            conv.put("desunit", ref("bd_measureunits", 4));
            conv.put("numerator", 500);
            conv.put("denominator", 1);
            conv.put("converttype", "1");
            s.getJSONObject("data").getJSONArray("bd_measureunitconv").add(conv);
            JSONArray entries = s.getJSONArray("bills").getJSONObject(1).getJSONArray("billentry");
            // Entry 0 now uses unit 4, which has no rate to the base unit and triggers the first
            // error.
            entries.getJSONObject(0).put("unit", ref("bd_measureunits", 4));
            // Entry 1 is given unit 1 and quantity 5, which produces the missing-unit error for
            // its material.
            entries.getJSONObject(1).put("unit", ref("bd_measureunits", 1));
            entries.getJSONObject(1).put("qty", 5);
        });
        // The two errors appear in entry order, and no overflow error is printed.
        assertTrue(out.startsWith("error: 获取引入计量单位的换算率出错,请检查或者维护此计量单位后重新引入\n"
                + "error: 物料大米对应的计量单位不存在\nbill: "), out);
    }

    @Test
    void appliesUnitDiscountAndDiscountRate() throws Exception {
        String out = run(s -> {
            JSONObject purIn = s.getJSONArray("bills").getJSONObject(0);
            purIn.put("istax", false);
            JSONObject entry = purIn.getJSONArray("billentry").getJSONObject(0);
            entry.remove("priceandtax");
            entry.put("price", 10);
            // Discount type B with rate 1 takes 1 off each unit: 36 × 1 = 36 discount.
            entry.put("discounttype", "B");
            entry.put("discountrate", 1);
            JSONObject salOut = s.getJSONArray("bills").getJSONObject(2);
            salOut.put("istax", true);
            salOut.getJSONArray("billentry").getJSONObject(0).put("priceandtax", 11.3);
            // Discount type A with rate 10 is a percentage of the gross: 3 × 11.3 = 33.9, and 10%
            // of that is 3.39.
            salOut.getJSONArray("billentry").getJSONObject(0).put("discounttype", "A");
            salOut.getJSONArray("billentry").getJSONObject(0).put("discountrate", 10);
        });
        // 36 × (10 − 1) = 324，税额 42.12
        assertTrue(out.contains("\"deductiblerate\":\"13\",\"priceandtax\":\"11.3\",\"discountamount\":\"36\",\"amount\":\"324\",\"taxamount\":\"42.12\",\"amountandtax\":\"366.12\""), out);
        // 3 × 11.3 × 90% = 30.51，不含税 27
        assertTrue(out.contains("\"price\":\"10\",\"unitmaterialcost\""), out);
        // 33.9 − 3.39 = 30.51, split into 27 net and 3.51 tax at 13%.
        assertTrue(out.contains("\"taxrate\":\"13\",\"discountamount\":\"3.39\",\"amount\":\"27\",\"taxamount\":\"3.51\",\"amountandtax\":\"30.51\""), out);
        // Counts the occurrences of the error prefix; these edits must leave exactly one.
        assertEquals(1, out.split("error: ").length - 1, out);
    }

    @Test
    void materialWithoutMasterIsReportedNotThrown() throws Exception {
        String out = run(s -> {
            // Inventory info 23 has a number but no masterid reference.
            JSONObject info = new JSONObject(true);
            info.put("id", 23);
            info.put("number", "M03");
            s.getJSONObject("data").getJSONArray("bd_materialinventoryinfo").add(info);
            JSONObject entry = new JSONObject(true);
            entry.put("material", ref("bd_materialinventoryinfo", 23));
            entry.put("qty", 1);
            s.getJSONArray("bills").getJSONObject(0).getJSONArray("billentry").add(entry);
        });
        // The entry without a master is reported as a missing base unit, ahead of the overflow
        // error, and the bill is still printed.
        assertTrue(out.startsWith("error: 物料的基本单位不存在。\nerror: 金额超出最大值，请修改数量或单价。\nbill: "), out);
    }

    private String run(Consumer<JSONObject> change) throws Exception {
        return Scenarios.print(EXAMPLE, change);
    }

    /**
     * Builds an {entity, id} reference in the shape the scenario data uses; the true flag keeps
     * insertion order, so the printed keys stay stable.
     */
    private static JSONObject ref(String entity, long id) {
        JSONObject ref = new JSONObject(true);
        ref.put("entity", entity);
        ref.put("id", id);
        return ref;
    }
}
