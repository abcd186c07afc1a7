// Stand-in for the host platform: a grouping of DataSet rows; each aggregate adds a column, finish() gives one row per group.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final List<String> columns;
    private final List<Object[]> rows;
    private final String[] groupFields;
    private final List<String> sums = new ArrayList<>();
    private boolean count;

    GroupbyDataSet(List<String> columns, List<Object[]> rows, String[] groupFields) {
        this.columns = columns;
        this.rows = rows;
        this.groupFields = groupFields;
    }

    /** Adds the sum of the column (named as the column); nulls count as 0. */
    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    /** Adds the number of rows of each group (column "count"). */
    public GroupbyDataSet count() {
        count = true;
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>();
            for (String g : groupFields) {
                key.add(row[columns.indexOf(g)]);
            }
            Object[] out = groups.computeIfAbsent(key, k -> {
                Object[] o = new Object[groupFields.length + sums.size()];
                for (int i = 0; i < k.size(); i++) {
                    o[i] = k.get(i);
                }
                for (int i = 0; i < sums.size(); i++) {
                    o[groupFields.length + i] = BigDecimal.ZERO;
                }
                return o;
            });
            for (int i = 0; i < sums.size(); i++) {
                Object v = row[columns.indexOf(sums.get(i))];
                out[groupFields.length + i] = ((BigDecimal) out[groupFields.length + i]).add(v == null ? BigDecimal.ZERO : new BigDecimal(v.toString()));
            }
        }
        List<String> names = new ArrayList<>(List.of(groupFields));
        names.addAll(sums);
        List<Object[]> out = new ArrayList<>(groups.values());
        if (count) {
            names.add("count");
            for (int i = 0; i < out.size(); i++) {
                Object[] row = java.util.Arrays.copyOf(out.get(i), names.size());
                List<Object> key = new ArrayList<>(groups.keySet()).get(i);
                row[names.size() - 1] = (int) rows.stream().filter(r -> {
                    for (int g = 0; g < groupFields.length; g++) {
                        if (!java.util.Objects.equals(r[columns.indexOf(groupFields[g])], key.get(g))) {
                            return false;
                        }
                    }
                    return true;
                }).count();
                out.set(i, row);
            }
        }
        return new DataSet(names, out);
    }
}
