// Stand-in for the Kingdee Cosmic treasury class of this name: the share periods between two dates.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class CostShareServiceHelper {
    /**
     * Calendar periods from start to end by frequency: month, quarter, halfyear or year. The first period starts at
     * start, each ends the day before the next starts, the last ends at end.
     */
    public static List<Pair<Date, Date>> getDateList(String type, Date start, Date end, String frequency) {
        int months = "year".equals(frequency) ? 12 : "halfyear".equals(frequency) ? 6 : "quarter".equals(frequency) ? 3 : 1;
        List<Pair<Date, Date>> periods = new ArrayList<>();
        Calendar next = Calendar.getInstance();
        next.setTime(start);
        while (next.getTime().compareTo(end) <= 0) {
            Date periodStart = next.getTime();
            int monthInYear = next.get(Calendar.MONTH);
            next.set(Calendar.DAY_OF_MONTH, 1);
            next.add(Calendar.MONTH, months - monthInYear % months);
            Calendar periodEnd = (Calendar) next.clone();
            periodEnd.add(Calendar.DAY_OF_MONTH, -1);
            periods.add(Pair.of(periodStart, periodEnd.getTime().compareTo(end) > 0 ? end : periodEnd.getTime()));
        }
        return periods;
    }
}
