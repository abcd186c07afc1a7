// Stand-in for the host platform: the grid state of a list: whether every row is selected.
package kd.bos.list;

public class EntryState {

    private boolean selectAllRows;

    public boolean isSelectAllRows() {
        return selectAllRows;
    }

    public void setSelectAllRows(boolean selectAllRows) {
        this.selectAllRows = selectAllRows;
    }
}
