/*
 * Date helpers that truncate a date to midnight and format it as yyyy-MM-dd; both return an empty
 * value for null.
 */
package kd.scmc.im.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 去掉时分秒的日期
     */
    public static Date getDate(Date date) {
        return getDayStartTime(date);
    }

    /**
     * 当天零点；空日期返回空
     */
    public static Date getDayStartTime(Date date) {
        if (date == null) {
            return null;
        }
        // Calendar.getInstance uses the JVM's default time zone, so the result is local midnight.
        // For example, 14:30 on a given day becomes 00:00 of that same day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 提示信息中的日期：yyyy-MM-dd
     */
    public static String getDateString(Date date) {
        // A new formatter is built on each call, since SimpleDateFormat instances are not
        // thread-safe to share.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
