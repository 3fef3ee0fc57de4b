/*
 * Shifts a date by a shelf life counted in years, months or days: forward from a production date,
 * or backward from an expiry date.
 */
package kd.scmc.im.helper;

import java.util.Calendar;
import java.util.Date;

/**
 * 保质期日期计算
 */
public class ShelfLifeDateUtil {

    /** 保质期单位：年 */
    private static final String UNIT_YEAR = "year";

    /** 保质期单位：月 */
    private static final String UNIT_MONTH = "month";

    /** 计算到期日方式：到期日为保质期满的前一天（生产当天计入保质期） */
    private static final String END_DATE_DAY_BEFORE = "1";

    /**
     * 按保质期推算日期：保质期为正时由生产日期推到期日期，为负时由到期日期倒推生产日期。
     * 保质期单位为year、month，其余按天（day）。
     */
    public static Date shelflifeDateCal(String shelflifeUnit, int shelflife, Date baseDate, String calculationForEndDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(baseDate);
        // Any unit other than year or month, null included, is counted in days.
        int field = UNIT_YEAR.equals(shelflifeUnit) ? Calendar.YEAR : UNIT_MONTH.equals(shelflifeUnit) ? Calendar.MONTH : Calendar.DATE;
        calendar.add(field, shelflife);
        // 生产当天计入保质期时，正推少一天，倒推多一天
        if (END_DATE_DAY_BEFORE.equals(calculationForEndDate)) {
            // Example in days with mode 1: a shelf life of 10 from 1 March gives 11 March minus
            // one, so 10 March. A shelf life of -10 from 10 March gives 1 March. A shelf life of 0
            // gets no extra day.
            calendar.add(Calendar.DATE, -Integer.signum(shelflife));
        }
        return calendar.getTime();
    }
}
