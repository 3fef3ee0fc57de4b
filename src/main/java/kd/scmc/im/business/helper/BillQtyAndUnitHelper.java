/*
 * Derives a material's unit conversion rate from the numerator and denominator of its configured
 * unit conversion, returning zero when any id is missing or no conversion exists.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 单据数量与单位换算
 */
public class BillQtyAndUnitHelper {

    /**
     * 物料从源单位到目标单位的换算率：源单位数量 × 换算率 = 目标单位数量。
     * 单位为空或没有换算关系时为 0
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long destUnitId) {
        if (materialId == null || srcUnitId == null || destUnitId == null) {
            return BigDecimal.ZERO;
        }
        DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, destUnitId);
        if (muConv == null) {
            return BigDecimal.ZERO;
        }
        // The quotient is kept at ten decimals with half-up rounding; e.g. numerator 1 and
        // denominator 3 give 0.3333333333.
        return muConv.getBigDecimal("numerator").divide(muConv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
    }
}
