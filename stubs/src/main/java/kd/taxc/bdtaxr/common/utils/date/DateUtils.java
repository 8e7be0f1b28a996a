// Small working replacement for the tax-base module's date utilities (second package spelling).
package kd.taxc.bdtaxr.common.utils.date;

import java.util.Date;

public class DateUtils {
    public static Date stringToDate(String text) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate2(text, "yyyy-MM-dd");
    }

    public static Date getDayFirst(Date date) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getDayFirst(date);
    }
}
