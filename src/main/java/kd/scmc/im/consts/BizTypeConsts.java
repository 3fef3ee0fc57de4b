package kd.scmc.im.consts;

/**
 * 预置业务类型id
 */
public class BizTypeConsts {

    /** VMI采购入库 */
    public static final Long BIZTYPE_PURIN_VMI = 1101L;

    /** VMI采购退货 */
    public static final Long BIZTYPE_PURINRETURN_VMI = 1102L;

    /** VMI领料出库 */
    public static final Long BIZTYPE_MOUT_VMI = 1103L;

    /** VMI领料退料 */
    public static final Long BIZTYPE_MOUTRETURN_VMI = 1104L;

    /** 资产采购入库 */
    public static final Long BIZTYPE_PURIN_ASSET = 1201L;

    /** 资产采购退货 */
    public static final Long BIZTYPE_PURINRETURN_ASSET = 1202L;

    /** 资产领用出库 */
    public static final Long BIZTYPE_MROUT_ASSET = 1203L;
}
