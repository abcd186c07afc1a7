// Stand-in for the host platform: loads a list's rows; a subclass may make select-all load primary keys only.
package kd.bos.mvc.list;

public class ListDataProvider {

    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    /** Stand-in only: whether select-all loads primary keys only, as the list runner asks. */
    public boolean keysOnlyOnSelectAll() {
        return isOnlyPK4SelectedAllRows();
    }
}
