// Stand-in for the import framework's log: records the messages written for rows.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

public class ImportLog {

    private final List<RowLog> rowLogs = new ArrayList<>();

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        rowLogs.add(new RowLog(sheetName, startIndex, endIndex, message));
    }

    public List<RowLog> getRowLogs() {
        return rowLogs;
    }

    /** One message written for a row range of a sheet. */
    public static class RowLog {

        private final String sheetName;

        private final int startIndex;

        private final int endIndex;

        private final String message;

        RowLog(String sheetName, int startIndex, int endIndex, String message) {
            this.sheetName = sheetName;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.message = message;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public String getMessage() {
            return message;
        }
    }
}
