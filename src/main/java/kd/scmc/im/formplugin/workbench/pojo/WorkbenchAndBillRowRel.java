package kd.scmc.im.formplugin.workbench.pojo;

import java.util.ArrayList;
import java.util.List;

/** Grid rows of the workbench in the order of the rows of one new bill: bill row n (1-based) lies on the n-th recorded grid row. */
public class WorkbenchAndBillRowRel {

    private final List<String> workbenchRows = new ArrayList<>();

    public void setWorkBenchRowByBillRow(String workbenchRow) {
        workbenchRows.add(workbenchRow);
    }

    public String getWorkBenchRowByBillRow(String billRow) {
        int n = Integer.parseInt(billRow);
        return n >= 1 && n <= workbenchRows.size() ? workbenchRows.get(n - 1) : null;
    }
}
