package kd.scmc.im.business.helper;

/**
 * 单据单位与数量换算，换算率同 {@link BillQtyAndUnitHelper#getUnitRateConv(Long, Long, Long)}
 */
public class BillUnitAndQtytHelper extends BillQtyAndUnitHelper {
}
