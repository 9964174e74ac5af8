// Stand-in for the HRPI filter helpers: the usual filters on HRPI history rows.
package kd.hrmp.hrpi.business.infrastructure.utils;

import kd.bos.orm.query.QFilter;

public class QFilterUtil {

    /** The current version rows. */
    public static QFilter getCurrentQf() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    /** Rows whose data status is effective ("1"). */
    public static QFilter getDataStatusFilter() {
        return new QFilter("datastatus", "=", "1");
    }

    /** Rows in effect for the business (businessstatus "1"). */
    public static QFilter getStatusFilters() {
        return new QFilter("businessstatus", "=", "1");
    }

    /** Rows whose initialisation is finished (initstatus "2"). */
    public static QFilter getInitStatusFinish() {
        return new QFilter("initstatus", "=", "2");
    }
}
