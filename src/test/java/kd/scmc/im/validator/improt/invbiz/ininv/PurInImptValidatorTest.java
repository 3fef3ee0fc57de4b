/*
 * Tests the purchase receipt import validator on one example: CGRK-002's errors in their exact
 * order, the defaults filled into CGRK-001's first row, the requirement-org fallback when an org
 * relation is removed, and the provider contact check.
 */
package kd.scmc.im.validator.improt.invbiz.ininv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.scmc.im.Scenarios;

class PurInImptValidatorTest {

    private static final String EXAMPLE = "examples/purin-import.json";

    @Test
    void runsThePurchaseReceiptChecksInOrder() throws Exception {
        String out = Scenarios.messages(HostRunner.run(EXAMPLE));
        // One string compare, so the errors must keep this order.
        assertEquals("bill CGRK-001\n"
                + "bill CGRK-002\n"
                + "  Error: 编码为S02的供应商不可用，请检查供应商是否已审核且库存组织可用。\n"
                + "  Error: 编码为ST02的结算方式不可用。\n"
                + "  Error: 交易路径为禁用\n"
                + "  Error: 编码为M01物料不可VMI\n"
                + "  Error: 编码为L02的仓位不是仓库WH01下的仓位。\n"
                + "  Error: 编码为ORG03的需求组织不是采购组织PUR01的需求组织。\n"
                + "  Error: 编码为ORG03货主被禁用\n"
                + "  Error: 编码为V6税率被禁用\n"
                + "  Error: 编码为S02的供货供应商不可用。\n"
                + "  Error: 供货地址不能超过300个字符\n"
                + "  Error: 折扣方式为单位折扣额时，单位折扣(率)不能大于单价。\n"
                + "  Error: 可抵扣率(%)不能大于100%\n", out);
    }

    @Test
    void defaultsRequirementOrgSettleOrgOwnerAndTaxRate() throws Exception {
        DynamicObject row = Scenarios.validate(new PurInImptValidator(), EXAMPLE)
                .get(0).getDynamicObjectCollection("billentry").get(0);
        // ORG01 is the requirement org linked to PUR01; the owner and settle org are the company
        assertEquals(1001L, row.getLong("entryreqorg.id"));
        assertEquals(1901L, row.getLong("owner.id"));
        assertEquals(1001L, row.getLong("keeper.id"));
        assertEquals(1901L, row.getLong("entrysettleorg.id"));
        // compareTo ignores scale, so a tax rate stored as 13.00 still matches 13, which
        // BigDecimal.equals would reject.
        assertEquals(0, new BigDecimal(13).compareTo(row.getBigDecimal("taxrate")));
    }

    @Test
    void purchaseOrgIsTheRequirementOrgWhenNoneIsLinked() throws Exception {
        // Removing the second bos_orgrelation record leaves PUR01 without a linked requirement
        // org, so the purchase org id 2001 is expected in its place.
        DynamicObject row = Scenarios.validate(new PurInImptValidator(), EXAMPLE,
                s -> s.getJSONObject("data").getJSONArray("bos_orgrelation").remove(1))
                .get(0).getDynamicObjectCollection("billentry").get(0);
        assertEquals(2001L, row.getLong("entryreqorg.id"));
    }

    @Test
    void contactMustBelongToTheProviderSupplier() throws Exception {
        // The contact of S02 is only cached when S02 is a provider supplier of some row.
        String out = Scenarios.print(EXAMPLE, s -> {
            s.getJSONObject("data").getJSONArray("bd_supplierlinkman").add(
                    new JSONObject().fluentPut("id", 9802).fluentPut("supplierid", 9702).fluentPut("enable", "1"));
            // CGRK-001's first row takes contact 9802 of supplier 9702, while only CGRK-002's row
            // names 9702 as provider supplier, which is what gets the contact cached; CGRK-001
            // must then fail because the contact is not one of its own provider supplier.
            s.getJSONArray("bills").getJSONObject(0).getJSONArray("billentry").getJSONObject(0)
                    .put("providerlinkman", new JSONObject().fluentPut("entity", "bd_supplierlinkman").fluentPut("id", 9802));
            s.getJSONArray("bills").getJSONObject(1).getJSONArray("billentry").getJSONObject(0)
                    .put("providersupplier", new JSONObject().fluentPut("entity", "bd_supplier").fluentPut("id", 9702));
        });
        // Only the start is compared: CGRK-001 gains the contact error, and the rest of the output
        // is not checked.
        assertTrue(Scenarios.messages(out).startsWith("bill CGRK-001\n  Error: 供应商联系人不是供货供应商中可用的联系人\nbill CGRK-002\n"), out);
    }
}
