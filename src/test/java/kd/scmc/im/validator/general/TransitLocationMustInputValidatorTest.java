/*
 * Checks that the location-required validator lists OI-002's offending entry rows, 1 and 3, in one
 * message, naming the fields by display name when displayNames is present.
 */
package kd.scmc.im.validator.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.scmc.im.Scenarios;

class TransitLocationMustInputValidatorTest {

    @Test
    void example() throws Exception {
        assertEquals("bill OI-001\nbill OI-002\n  Error: 第[1, 3]行：仓库启用了货位管理，仓位必须录入。\nbill OI-003\n",
                HostRunner.run("examples/transit-location-must-input-validator.json"));
        // 未给显示名时，分录字段以其标识显示
        assertEquals("bill OI-001\nbill OI-002\n  Error: 第[1, 3]行：warehouse启用了货位管理，location必须录入。\nbill OI-003\n",
                Scenarios.print("examples/transit-location-must-input-validator.json", s -> s.remove("displayNames")));
    }
}
