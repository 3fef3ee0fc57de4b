package kd.scmc.im.consts;

/**
 * 调整单常量
 */
public class AdjustBillConst {

    /**
     * 业务类型（bd_biztype）：其他调整
     */
    public static final Long BIZTYPE_OTHERADJUST = 1001L;
}
