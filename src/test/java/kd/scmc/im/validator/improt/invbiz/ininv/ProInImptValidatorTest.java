/*
 * Tests the product receipt import validator on one example: the full ordered list of SCRK-002's
 * errors, the row defaults and expiry date filled into SCRK-001, and a variant whose material
 * inventory info computes the production date from the expiry date.
 */
package kd.scmc.im.validator.improt.invbiz.ininv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.scmc.im.Scenarios;

class ProInImptValidatorTest {

    private static final String EXAMPLE = "examples/productin-import.json";

    @Test
    void runsTheProductReceiptChecksInOrder() throws Exception {
        // The whole output is compared as one string, so the errors must come in exactly this
        // order; moving a check in the validator breaks the test.
        String out = Scenarios.messages(HostRunner.run(EXAMPLE));
        // The biz-dept line needs SCRK-002's biz org in the cache, so all bills must be cached
        // before the first check.
        assertEquals("bill SCRK-001\n"
                + "bill SCRK-002\n"
                + "  Error: 编码为IS01的库存事务与单据的业务类型不匹配或禁用。\n"
                + "  Error: 编码为D03的部门不是库存组织ORG01下可用的库存部门。\n"
                + "  Error: 编码为D01的部门不是业务组织ORG04下可用的业务部门。\n"
                + "  Error: 库管员不属于库存组织下可用的库管组。\n"
                + "  Error: 业务组织必须为业务单元\n"
                + "  Error: 编码为M02的物料启用了辅助属性，请填写辅助属性值。\n"
                + "  Error: 计量单位不是物料的基本单位或固定换算单位。\n"
                + "  Error: 编码为WH02的仓库不是库存组织ORG01下已初始化的仓库。\n"
                + "  Error: 编码为ORG03货主被禁用\n"
                + "  Error: 编码为120的库存类型不是库存事务IS01允许的库存类型。\n"
                + "  Error: 库存组织ORG01下不存在编码为ORG03的核算组织类型货主，请检查该货主数据。\n"
                + "  Error: 编码为PJ02的项目不可用，请检查项目是否已审核。\n"
                + "  Error: 生产日期不能大于到期日期。\n"
                + "  Error: 请输入取值范围为【0<=数量<=9999999999999】的数量\n"
                + "  Error: 物料库存信息不允许为空，请填写物料库存信息。\n", out);
    }

    @Test
    void fillsRowDefaultsAndTheExpiryDate() throws Exception {
        List<DynamicObject> bills = Scenarios.validate(new ProInImptValidator(), EXAMPLE);
        DynamicObject lotRow = bills.get(0).getDynamicObjectCollection("billentry").get(0);
        assertEquals(6001L, lotRow.getLong("unit.id"));
        assertEquals(8101L, lotRow.getLong("invtype.id"));
        assertEquals(8201L, lotRow.getLong("invstatus.id"));
        // the default owner of a product receipt is the company of the inventory org
        assertEquals(1901L, lotRow.getLong("owner.id"));
        assertEquals(1001L, lotRow.getLong("keeper.id"));
        // The second row gets the expiry date 2024-05-31, and its lot number reads as an empty
        // string, not null, so the field holds an empty value rather than none.
        DynamicObject shelfLifeRow = bills.get(0).getDynamicObjectCollection("billentry").get(1);
        assertEquals("2024-05-31", shelfLifeRow.getString("expirydate"));
        assertEquals("", shelfLifeRow.getString("lotnumber"));
    }

    @Test
    void expiryDateIsRequiredWhenProductionDateIsComputedFromIt() throws Exception {
        // caldirection "3" is CALSTARTDATE in CalDirectionEnum, the production date computed from
        // the expiry date, so the second material info record now needs an expiry date on the row.
        String out = Scenarios.print(EXAMPLE, s -> s.getJSONObject("data").getJSONArray("bd_materialinventoryinfo")
                .getJSONObject(1).put("caldirection", "3"));
        // startsWith pins only SCRK-001's new error and the SCRK-002 header; the rest of the
        // output is not compared here.
        assertTrue(Scenarios.messages(out).startsWith("bill SCRK-001\n"
                + "  Error: 编码为M02的物料已开启保质期管理，计算方向为按到期日计算生产日，到期日期不允许为空。\n"
                + "bill SCRK-002\n"), out);
    }
}
