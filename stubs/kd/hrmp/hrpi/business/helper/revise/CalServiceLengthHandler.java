// Stand-in for the HRPI service-length calculator: plain date arithmetic, in years with one decimal.
package kd.hrmp.hrpi.business.helper.revise;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;

public class CalServiceLengthHandler {

    private static final BigDecimal DAYS_OF_YEAR = new BigDecimal("365");

    /**
     * Continuous service per original employee (employee.mid): the sum over the given employment
     * relations of the years from startdate to enddate (today when open or later) plus their
     * adjustlength. The two type arguments are not needed here.
     */
    public static Map<Long, BigDecimal> calcEmpentrelContinuation(List<DynamicObject> empentrels, String calcType, String scheme) {
        Map<Long, BigDecimal> result = new HashMap<>();
        Date today = new Date();
        for (DynamicObject empentrel : empentrels) {
            Date end = empentrel.getDate("enddate");
            BigDecimal length = calcServiceLength(empentrel.getDate("startdate"), end == null || end.after(today) ? today : end,
                    empentrel.getBigDecimal("adjustlength"), empentrel);
            result.merge(empentrel.getLong("employee.mid"), length, BigDecimal::add);
        }
        return result;
    }

    /** Years from startDate to endDate (0 when either is missing or the end is earlier) plus the adjustment. */
    public static BigDecimal calcServiceLength(Date startDate, Date endDate, BigDecimal adjustLength, DynamicObject empentrel) {
        BigDecimal years = BigDecimal.ZERO;
        if (startDate != null && endDate != null && !endDate.before(startDate)) {
            long days = TimeUnit.MILLISECONDS.toDays(endDate.getTime() - startDate.getTime());
            years = BigDecimal.valueOf(days).divide(DAYS_OF_YEAR, 1, RoundingMode.HALF_UP);
        }
        return years.add(adjustLength == null ? BigDecimal.ZERO : adjustLength);
    }
}
