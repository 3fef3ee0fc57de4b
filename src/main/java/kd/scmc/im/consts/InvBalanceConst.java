/*
 * Lists the inventory bill entity keys that count as affecting stock balance and that are checked
 * at inventory closing.
 */
package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 库存余额常量
 */
public class InvBalanceConst {

    /**
     * 影响库存余额、参与库存关账校验的单据
     */
    public static List<String> getBalBillList() {
        // Arrays.asList builds a new fixed-size list on each call, so callers cannot add or remove
        // keys.
        return Arrays.asList("im_purinbill", "im_saloutbill", "im_productinbill", "im_materialreqoutbill",
                "im_ospurinbill", "im_osmaterialreqoutbill", "im_otherinbill", "im_otheroutbill", "im_transdirbill",
                "im_transoutbill", "im_transinbill", "im_assembbill", "im_disassemblebill", "im_adjustbill",
                "im_locationtransfer");
    }
}
