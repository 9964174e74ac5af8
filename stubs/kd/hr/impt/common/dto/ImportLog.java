// Stand-in for the import framework's log: records the messages written for rows.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

public class ImportLog {

    private final List<RowLog> rowLogs = new ArrayList<>();

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        rowLogs.add(new RowLog(startIndex, message));
    }

    public List<RowLog> getRowLogs() {
        return rowLogs;
    }

    /** One message written for the row range that starts at startIndex. */
    public static class RowLog {

        private final int startIndex;

        private final String message;

        RowLog(int startIndex, String message) {
            this.startIndex = startIndex;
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
