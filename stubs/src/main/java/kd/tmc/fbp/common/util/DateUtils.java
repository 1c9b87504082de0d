// Stand-in for the Kingdee Cosmic treasury class of this name.
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static Date getCurrentDate() {
        return getDataFormat(new Date(), false);
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /** The day of the date at 0:00 (the end of the day when isEnd). */
    public static Date getDataFormat(Date date, boolean isEnd) {
        if (date == null) {
            return null;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, isEnd ? 23 : 0);
        day.set(Calendar.MINUTE, isEnd ? 59 : 0);
        day.set(Calendar.SECOND, isEnd ? 59 : 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }
}
