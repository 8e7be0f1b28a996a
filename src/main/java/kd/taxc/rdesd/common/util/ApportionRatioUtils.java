/*
 * Gives the first and last day of a month, both at midnight in the default time zone, to bound a
 * monthly ratio.
 */
package kd.taxc.rdesd.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 分摊比例的月度生效区间
 */
public class ApportionRatioUtils {

    /**
     * 月份第一天 00:00:00，month从1开始
     */
    public static Date getFirstDay(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getTime();
    }

    /**
     * 月份最后一天 00:00:00，month从1开始
     */
    public static Date getLastDay(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        // For 2024 and month 2 the actual maximum is 29, which gives 2024-02-29 00:00; the clear()
        // call above is what zeroes the time of day.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }
}
