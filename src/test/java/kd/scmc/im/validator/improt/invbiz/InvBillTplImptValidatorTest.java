/*
 * Runs the inventory bill template import validator on one example, checking the errors printed
 * per bill and the org-to-material map it holds after validating.
 */
package kd.scmc.im.validator.improt.invbiz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.scmc.im.Scenarios;

class InvBillTplImptValidatorTest {

    private static final String EXAMPLE = "examples/invbilltpl-import.json";

    @Test
    void checksOrgAndCommentOfEveryBill() throws Exception {
        String out = HostRunner.run(EXAMPLE);
        assertEquals("bill QTRK-001\n"
                + "bill QTRK-002\n"
                + "  Error: 编码为ORG02的组织不是库存组织。\n"
                + "  Error: 备注不能超过255个字符。\n", out);
    }

    @Test
    void orgToMaterialsKeepsOnlyUsablePhysicalMaterialsOfTheOrg() throws Exception {
        // One instance is both run and queried, since the map is state it fills while validating.
        InvBillTplImptValidator validator = new InvBillTplImptValidator();
        Scenarios.validate(validator, EXAMPLE);
        // QTRK-001 has M01 (physical) and M03 (a service); QTRK-002's org ORG02 cannot see M01,
        // which was created by ORG01.
        assertEquals(Map.of(1001L, Set.of(5001L), 1002L, Set.of()), validator.getOrgToMaterials());
    }
}
