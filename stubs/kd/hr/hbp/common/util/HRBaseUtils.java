// Stand-in for the HR platform's base helper: the open end date of history rows, 2999-12-31.
package kd.hr.hbp.common.util;

import java.util.Date;

public class HRBaseUtils {

    public static Date getMaxEndDate() {
        return HRDateTimeUtils.getSysMaxDate();
    }
}
