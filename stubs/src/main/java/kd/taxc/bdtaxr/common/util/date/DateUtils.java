// Small working replacement for the tax-base module's date utilities.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static final String YYYYMM = "yyyyMM";
    private static final String DAY = "yyyy-MM-dd";

    public static String format(Date date) {
        return format(date, DAY);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern == null ? DAY : pattern).format(date);
    }

    public static Date stringToDate2(String text) {
        return stringToDate2(text, DAY);
    }

    public static Date stringToDate2(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern == null ? DAY : pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private static Calendar cal(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    private static Date time(Calendar c, int h, int m, int s) {
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, s);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date trunc(Date date) {
        return date == null ? null : time(cal(date), 0, 0, 0);
    }

    public static Date getDayFirst(Date date) {
        return trunc(date);
    }

    public static Date getDayLast(Date date) {
        return date == null ? null : time(cal(date), 23, 59, 59);
    }

    public static Date getLastDateOfDay(Date date) {
        return getDayLast(date);
    }

    public static Date getFirstDateOfYear(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = cal(date);
        c.set(Calendar.DAY_OF_YEAR, 1);
        return time(c, 0, 0, 0);
    }

    public static Date getLastDateOfYear(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = cal(date);
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        c.set(Calendar.DAY_OF_MONTH, 31);
        return time(c, 0, 0, 0);
    }

    public static Date getFirstDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = cal(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return time(c, 0, 0, 0);
    }

    public static Date getLastDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = cal(date);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return time(c, 23, 59, 59);
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar c = cal(date);
        c.add(field, amount);
        return c.getTime();
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static int getMonthOfDate(Date date) {
        return cal(date).get(Calendar.MONTH) + 1;
    }

    public static int getYearOfDate(Date date) {
        return cal(date).get(Calendar.YEAR);
    }

    public static int getDayDiff(Date from, Date to) {
        if (from == null || to == null) {
            return 0;
        }
        Calendar a = cal(trunc(from));
        Calendar b = cal(trunc(to));
        long offset = b.get(Calendar.ZONE_OFFSET) + b.get(Calendar.DST_OFFSET) - a.get(Calendar.ZONE_OFFSET) - a.get(Calendar.DST_OFFSET);
        return (int) ((b.getTimeInMillis() + offset - a.getTimeInMillis()) / 86400000L);
    }

    public static Date[] getIntersectionDate(Date start1, Date end1, Date start2, Date end2) {
        Date start = start1 == null ? start2 : (start2 == null || start1.after(start2) ? start1 : start2);
        Date end = end1 == null ? end2 : (end2 == null || end1.before(end2) ? end1 : end2);
        if (start != null && end != null && start.after(end)) {
            return null;
        }
        return new Date[]{start, end};
    }

    public static Boolean validDateRange(String limit, Date start, Date end) {
        if (start == null || end == null) {
            return false;
        }
        Date first = trunc(start);
        Date last = trunc(end);
        if ("year".equalsIgnoreCase(limit)) {
            return first.equals(getFirstDateOfYear(first)) && last.equals(getLastDateOfYear(first));
        }
        if ("month".equalsIgnoreCase(limit)) {
            return first.equals(getFirstDateOfMonth(first)) && last.equals(trunc(getLastDateOfMonth(first)));
        }
        if ("season".equalsIgnoreCase(limit)) {
            int month = getMonthOfDate(first);
            return first.equals(getFirstDateOfMonth(first)) && (month - 1) % 3 == 0
                    && last.equals(trunc(getLastDateOfMonth(addMonth(first, 2))));
        }
        return false;
    }
}
