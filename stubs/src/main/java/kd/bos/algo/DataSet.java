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

    /** The rows left, split into one data set per value of the columns, in the order the values first come. */
    public DataSet[] splitByGroup(String[] groupFields) {
        java.util.Map<List<Object>, List<Object[]>> groups = new java.util.LinkedHashMap<>();
        for (Object[] row : rest()) {
            List<Object> key = new ArrayList<>();
            for (String g : groupFields) {
                key.add(row[columns.indexOf(g)]);
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        next = rows.size();
        return groups.values().stream().map(g -> new DataSet(columns, g)).toArray(DataSet[]::new);
    }

    /** At most count of the rows left, from the start-th on. */
    public DataSet limit(int start, int count) {
        List<Object[]> rest = rest();
        return new DataSet(columns, rest.subList(Math.min(start, rest.size()), Math.min(start + count, rest.size())));
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
