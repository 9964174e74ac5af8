// Stand-in for the platform's service-length helper: company service count in years, from the join
// date to today plus the adjustment, as plain date arithmetic.
package kd.hr.hbp.business.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class HRPerserlenHelper {

    private static final BigDecimal DAYS_OF_YEAR = new BigDecimal("365");

    /** Years (one decimal) from joinDate to today plus the adjustment; the person id is not needed. */
    public static BigDecimal calcComsercount(Date joinDate, BigDecimal adjustComTime, Long personId) {
        return yearsToToday(joinDate).add(adjustComTime == null ? BigDecimal.ZERO : adjustComTime);
    }

    /** Years (one decimal) from joinDate to today plus the adjustment; the employee id is not needed. */
    public static BigDecimal calcComsercountByEmployeeId(Date joinDate, BigDecimal adjustComTime, Long employeeId) {
        return yearsToToday(joinDate).add(adjustComTime == null ? BigDecimal.ZERO : adjustComTime);
    }

    private static BigDecimal yearsToToday(Date joinDate) {
        if (joinDate == null || joinDate.after(new Date())) {
            return BigDecimal.ZERO;
        }
        long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - joinDate.getTime());
        return BigDecimal.valueOf(days).divide(DAYS_OF_YEAR, 1, RoundingMode.HALF_UP);
    }
}
