// Stand-in for the employee-file SDK's business helper: the years between two dates.
package kd.sdk.hr.hspm.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;

public class BusinessUtils {

    /**
     * The years from start to end, as whole calendar years plus the elapsed share of the next
     * year, to 2 decimals (negative when start is after end; 0 when either date is null).
     */
    public static BigDecimal calcYearsDiff(Date end, Date start) {
        if (end == null || start == null) {
            return BigDecimal.ZERO.setScale(2);
        }
        if (start.after(end)) {
            return calcYearsDiff(start, end).negate();
        }
        int years = 0;
        while (!shift(start, years + 1).after(end)) {
            years++;
        }
        long yearMillis = shift(start, years + 1).getTime() - shift(start, years).getTime();
        long restMillis = end.getTime() - shift(start, years).getTime();
        return BigDecimal.valueOf(years).add(BigDecimal.valueOf(restMillis)
                .divide(BigDecimal.valueOf(yearMillis), 2, RoundingMode.HALF_UP));
    }

    private static Date shift(Date date, int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, years);
        return calendar.getTime();
    }
}
