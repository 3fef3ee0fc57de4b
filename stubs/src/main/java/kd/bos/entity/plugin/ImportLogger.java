/* Stand-in for the host platform (not the real one): the per-row log of an import run. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<String> lines = new ArrayList<>();
    private final List<Integer> failedRows = new ArrayList<>();
    private int lastRow;

    public ImportLogger log(int rowIndex, String message) {
        lastRow = rowIndex;
        lines.add("row " + rowIndex + ": " + message);
        return this;
    }

    /** Marks the row last logged as failed. */
    public ImportLogger fail() {
        failedRows.add(lastRow);
        return this;
    }

    public List<String> getLines() {
        return lines;
    }

    public List<Integer> getFailedRows() {
        return failedRows;
    }
}
