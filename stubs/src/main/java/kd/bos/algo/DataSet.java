// Stand-in for the host platform: rows in memory with named columns, read once from start to end.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<String> columns;
    private final List<Object[]> rows;
    private int next;

    public DataSet(List<String> columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = new ArrayList<>(rows);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    /** Stand-in only: the column names, and the rows not yet read. */
    List<String> columns() {
        return columns;
    }

    List<Object[]> rest() {
        return rows.subList(next, rows.size());
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** No rows left to read. */
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(columns, rows.get(next++));
    }

    /** Groups the rows left by the named columns; the aggregates come from the returned builder. */
    public GroupbyDataSet groupBy(String[] groupFields) {
        List<Object[]> rest = new ArrayList<>(rows.subList(next, rows.size()));
        next = rows.size();
        return new GroupbyDataSet(columns, rest, groupFields);
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
