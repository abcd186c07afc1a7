// Stand-in for the host platform: receives the rows of a spreadsheet one by one.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {

    public abstract void handleRow(ParsedRow row);

    /** One row: its zero-based number and its non-empty cells by zero-based column. */
    public static class ParsedRow {

        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}
