// Stand-in for the host platform's join step of two row sets (inner or left).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final boolean leftJoin;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, boolean leftJoin) {
        this.left = left;
        this.right = right;
        this.leftJoin = leftJoin;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /** Left rows in order, each followed by its matches in right order; null keys never match. */
    public DataSet finish() {
        RowMeta lm = left.getRowMeta(), rm = right.getRowMeta();
        String[] ls = leftFields == null ? lm.getFieldNames() : leftFields;
        String[] rs = rightFields == null ? rm.getFieldNames() : rightFields;
        int n = ls.length + rs.length;
        int[] idx = new int[n];
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        for (int i = 0; i < n; i++) {
            RowMeta m = i < ls.length ? lm : rm;
            String s = i < ls.length ? ls[i] : rs[i - ls.length];
            String[] parts = s.trim().split("(?i)\\s+as\\s+");
            idx[i] = m.indexOf(parts[0], true);
            names[i] = parts.length > 1 ? parts[1] : m.field(idx[i]).getName();
            types[i] = m.field(idx[i]).getDataType();
        }
        int[][] keys = new int[on.size()][];
        for (int k = 0; k < keys.length; k++) {
            keys[k] = new int[]{lm.indexOf(on.get(k)[0], true), rm.indexOf(on.get(k)[1], true)};
        }
        List<Object[]> out = new ArrayList<>();
        List<Object[]> rightRows = right.remaining();
        for (Object[] l : left.remaining()) {
            boolean matched = false;
            for (Object[] r : rightRows) {
                boolean eq = true;
                for (int[] k : keys) {
                    Object a = l[k[0]], b = r[k[1]];
                    eq &= a != null && b != null && Expr.compare(a, b) == 0;
                }
                if (eq) {
                    matched = true;
                    out.add(row(l, r, idx, ls.length));
                }
            }
            if (!matched && leftJoin) { out.add(row(l, null, idx, ls.length)); }
        }
        return new DataSet(RowMetaFactory.createRowMeta(names, types), out);
    }

    private static Object[] row(Object[] l, Object[] r, int[] idx, int leftCount) {
        Object[] row = new Object[idx.length];
        for (int i = 0; i < idx.length; i++) {
            row[i] = i < leftCount ? l[idx[i]] : r == null ? null : r[idx[i]];
        }
        return row;
    }
}
