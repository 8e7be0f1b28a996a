// Stand-in for the host platform's grouping step of a row set (sum and count per group).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final int[] keys;
    private final List<Integer> aggs = new ArrayList<>(); // column index summed, or -1 for count

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.keys = new int[fields.length];
        for (int i = 0; i < fields.length; i++) { keys[i] = source.getRowMeta().indexOf(fields[i], true); }
    }

    public GroupbyDataSet sum(String field) {
        aggs.add(source.getRowMeta().indexOf(field, true));
        return this;
    }

    public GroupbyDataSet count() {
        aggs.add(-1);
        return this;
    }

    /** Groups in order of first appearance; a sum of decimals is a BigDecimal, of whole numbers a Long. */
    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : source.remaining()) {
            List<Object> k = new ArrayList<>();
            for (int i : keys) { k.add(key(r[i])); }
            groups.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
        }
        int n = keys.length + aggs.size();
        Field[] fields = new Field[n];
        for (int i = 0; i < keys.length; i++) { fields[i] = meta.field(keys[i]); }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : groups.values()) {
            Object[] row = new Object[n];
            for (int i = 0; i < keys.length; i++) { row[i] = g.get(0)[keys[i]]; }
            for (int a = 0; a < aggs.size(); a++) {
                int col = aggs.get(a);
                if (col < 0) {
                    row[keys.length + a] = (long) g.size();
                    fields[keys.length + a] = new Field("count", DataType.LongType);
                    continue;
                }
                BigDecimal total = null;
                boolean whole = meta.field(col).getDataType() != DataType.BigDecimalType;
                for (Object[] r : g) {
                    Object v = r[col];
                    if (v == null) { continue; }
                    whole &= v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
                    BigDecimal d = Expr.num(v, true);
                    if (d != null) { total = total == null ? d : total.add(d); }
                }
                row[keys.length + a] = whole && total != null ? (Object) total.longValue() : total;
                fields[keys.length + a] = new Field(meta.field(col).getName(), whole ? DataType.LongType : DataType.BigDecimalType);
            }
            out.add(row);
        }
        for (int a = 0; a < aggs.size() && out.isEmpty(); a++) {
            int col = aggs.get(a);
            fields[keys.length + a] = col < 0 ? new Field("count", DataType.LongType) : meta.field(col);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    /** Equal numbers (1 and 1.00) and equal instants group together. */
    static Object key(Object v) {
        if (v instanceof Number) { return Expr.num(v, false).stripTrailingZeros(); }
        if (v instanceof Date) { return ((Date) v).getTime(); }
        return v;
    }
}
