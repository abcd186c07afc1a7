// Stand-in for the host platform: the rows selected in a list, by primary key.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class ListSelectedRowCollection implements Iterable<ListSelectedRow> {

    private final List<Object> primaryKeys;

    public ListSelectedRowCollection(List<Object> primaryKeys) {
        this.primaryKeys = new ArrayList<>(primaryKeys);
    }

    public Object[] getPrimaryKeyValues() {
        return primaryKeys.toArray();
    }

    public ListSelectedRow get(int index) {
        return new ListSelectedRow(primaryKeys.get(index));
    }

    @Override
    public java.util.Iterator<ListSelectedRow> iterator() {
        List<ListSelectedRow> rows = new ArrayList<>();
        for (int i = 0; i < primaryKeys.size(); i++) {
            rows.add(get(i));
        }
        return rows.iterator();
    }

    public int size() {
        return primaryKeys.size();
    }
}
