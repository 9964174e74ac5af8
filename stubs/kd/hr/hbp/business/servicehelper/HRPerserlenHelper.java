// Stand-in for the platform's service-length helper: company service count in years, from the join
// date to today plus the adjustment, as plain date arithmetic.
package kd.hr.hbp.business.servicehelper;

import java.math.BigDecimal;
import java.util.Date;

import kd.hrmp.hrpi.business.helper.revise.CalServiceLengthHandler;

public class HRPerserlenHelper {

    /** Years (one decimal) from joinDate to today plus the adjustment; the person id is not needed. */
    public static BigDecimal calcComsercount(Date joinDate, BigDecimal adjustComTime, Long personId) {
        return CalServiceLengthHandler.calcServiceLength(joinDate, new Date(), adjustComTime, null);
    }

    /** The same count; the employee id is not needed. */
    public static BigDecimal calcComsercountByEmployeeId(Date joinDate, BigDecimal adjustComTime, Long employeeId) {
        return calcComsercount(joinDate, adjustComTime, employeeId);
    }
}
