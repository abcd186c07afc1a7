// Stand-in for the host platform: two data sets being joined on equal key columns (names matched without case).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] fields = new String[0];
    /** Per selected column: its name in the left or right set, or null when it is taken by name from either. */
    private String[] leftNames;
    private String[] rightNames;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String... fields) {
        this.fields = fields;
        return this;
    }

    /** The columns taken from the left and from the right set, each "column" or "column as name". */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        fields = new String[leftFields.length + rightFields.length];
        leftNames = new String[fields.length];
        rightNames = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] f = (i < leftFields.length ? leftFields[i] : rightFields[i - leftFields.length]).trim().split("\\s+as\\s+");
            fields[i] = f[f.length - 1];
            if (i < leftFields.length) {
                leftNames[i] = f[0];
            } else {
                rightNames[i] = f[0];
            }
        }
        return this;
    }

    private static int index(List<String> columns, String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return Objects.equals(a, b);
    }

    public DataSet finish() {
        List<String> lc = left.columns();
        List<String> rc = right.columns();
        List<Object[]> rightRows = new ArrayList<>(right.rest());
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rest()) {
            boolean matched = false;
            for (Object[] r : rightRows) {
                boolean all = true;
                for (String[] k : keys) {
                    all &= same(l[index(lc, k[0])], r[index(rc, k[1])]);
                }
                if (all) {
                    matched = true;
                    out.add(row(lc, rc, l, r));
                }
            }
            if (!matched && type == JoinType.LEFT) {
                out.add(row(lc, rc, l, null));
            }
        }
        return new DataSet(new ArrayList<>(Arrays.asList(fields)), out);
    }

    private Object[] row(List<String> lc, List<String> rc, Object[] l, Object[] r) {
        Object[] row = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            int li = leftNames == null ? index(lc, fields[i]) : leftNames[i] == null ? -1 : index(lc, leftNames[i]);
            int ri = rightNames == null ? index(rc, fields[i]) : rightNames[i] == null ? -1 : index(rc, rightNames[i]);
            row[i] = li >= 0 ? l[li] : r == null || ri < 0 ? null : r[ri];
        }
        return row;
    }
}
