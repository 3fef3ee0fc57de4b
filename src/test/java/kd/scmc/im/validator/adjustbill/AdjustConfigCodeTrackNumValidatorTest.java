/*
 * Runs the adjustment-bill validator scenario and compares the raw output: only AD-002 fails, once
 * for several after-rows under row 1 and once for identical fields on row 2.
 */
package kd.scmc.im.validator.adjustbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class AdjustConfigCodeTrackNumValidatorTest {

    @Test
    void example() throws Exception {
        assertEquals("bill AD-001\nbill AD-002\n"
                + "  Error: 非批次转换，物料转换转换前行号为1的分录，转换后分录不允许有多条。\n"
                + "  Error: 转换前行号为2分录的辅助属性、生产日期、到期日期、项目号、配置号、跟踪号全部相同，请修改\n"
                + "bill AD-003\nbill AD-004\n",
                HostRunner.run("examples/adjust-config-code-track-num-validator.json"));
    }
}
