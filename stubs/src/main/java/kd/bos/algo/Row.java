// Stand-in for the host platform: one row of a DataSet, read by column name or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Holds a row as column names with parallel values; by-name getters throw on an unknown column,
 * pass null through, and read text "1" as true.
 */
public class Row {

    private final List<String> columns;
    private final Object[] values;

    public Row(List<String> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    public List<String> getColumns() {
        return columns;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String column) {
        int index = columns.indexOf(column);
        if (index < 0) {
            throw new IllegalArgumentException("No column " + column + " in " + columns);
        }
        return values[index];
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : v.toString();
    }

    public Long getLong(String column) {
        Object v = get(column);
        return v == null ? null : ((Number) v).longValue();
    }

    public Integer getInteger(String column) {
        Object v = get(column);
        return v == null ? null : ((Number) v).intValue();
    }

    public BigDecimal getBigDecimal(String column) {
        Object v = get(column);
        return v == null ? null : new BigDecimal(v.toString());
    }

    public Boolean getBoolean(String column) {
        Object v = get(column);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString());
    }

    public Date getDate(String column) {
        return (Date) get(column);
    }
}
