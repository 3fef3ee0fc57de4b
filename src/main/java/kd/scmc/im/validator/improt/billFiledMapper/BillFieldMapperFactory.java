/*
 * Looks up field mappers by bill entity key in a static map that is filled once when the class
 * loads. Six inbound and outbound bill keys share one mapper instance.
 */
package kd.scmc.im.validator.improt.billFiledMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 按单据标识取单据字段映射
 */
public class BillFieldMapperFactory {

    /** 出入库单：单据头库存组织 org，分录物料 material，无子分录 */
    private static final BillFieldMapper INV_BILL_MAPPER = new BillFieldMapper("org", "material", null);

    private static final Map<String, BillFieldMapper> MAPPERS = new HashMap<>(16);

    static {
        for (String billKey : new String[] {"im_purinbill", "im_productinbill", "im_otherinbill", "im_saloutbill",
                "im_otheroutbill", "im_materialreqoutbill"}) {
            MAPPERS.put(billKey, INV_BILL_MAPPER);
        }
    }

    public static BillFieldMapper getBillFieldMapper(String billKey) {
        // Returns null for any key not registered above, such as im_transdirbill.
        return MAPPERS.get(billKey);
    }
}
