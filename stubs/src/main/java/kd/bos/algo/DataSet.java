// Stand-in for the host platform's row set: an in-memory list of rows read once through a cursor.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public class DataSet implements Iterable<Row> {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();
    private int pos;

    DataSet(RowMeta meta, List<Object[]> source) {
        this.meta = meta;
        for (Object[] r : source) {
            rows.add(Arrays.copyOf(r == null ? new Object[0] : r, meta.size()));
        }
    }

    public RowMeta getRowMeta() { return meta; }

    /** Rows not read yet; reading them here does not move the cursor. */
    List<Object[]> remaining() { return rows.subList(pos, rows.size()); }

    public boolean isEmpty() { return pos >= rows.size(); }

    public boolean hasNext() { return pos < rows.size(); }

    public Row next() {
        if (!hasNext()) { throw new NoSuchElementException(); }
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() { return DataSet.this.hasNext(); }

            @Override
            public Row next() { return DataSet.this.next(); }
        };
    }

    public void close() { pos = rows.size(); }

    public DataSet copy() { return new DataSet(meta, remaining()); }

    public DataSet filter(String expr) {
        Expr.Node n = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            if (Expr.truth(n.eval(new Row(meta, r)))) { out.add(r); }
        }
        return new DataSet(meta, out);
    }

    public DataSet addField(String expr, String alias) {
        Expr.Node n = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        Object sample = null;
        for (Object[] r : remaining()) {
            Object[] nr = Arrays.copyOf(r, r.length + 1);
            nr[r.length] = n.eval(new Row(meta, r));
            if (sample == null) { sample = nr[r.length]; }
            out.add(nr);
        }
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.size() + 1);
        fields[meta.size()] = new Field(alias, typeOf(sample));
        return new DataSet(new RowMeta(fields), out);
    }

    public GroupbyDataSet groupBy(String[] fields) { return new GroupbyDataSet(this, fields); }

    public JoinDataSet join(DataSet other) { return new JoinDataSet(this, other, false); }

    public JoinDataSet leftJoin(DataSet other) { return new JoinDataSet(this, other, true); }

    /** Counts the non-null values of a field (distinct ones when asked); reads the set to its end. */
    public int count(String field, boolean distinct) {
        int i = meta.indexOf(field, true);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        while (hasNext()) {
            Object v = next().get(i);
            if (v != null && (!distinct || seen.add(GroupbyDataSet.key(v)))) { n++; }
        }
        return n;
    }

    public static DataType typeOf(Object v) {
        if (v instanceof String) { return DataType.StringType; }
        if (v instanceof Long) { return DataType.LongType; }
        if (v instanceof Integer) { return DataType.IntegerType; }
        if (v instanceof Number) { return DataType.BigDecimalType; }
        if (v instanceof java.util.Date) { return DataType.DateType; }
        if (v instanceof Boolean) { return DataType.BooleanType; }
        return DataType.AnyType;
    }
}
