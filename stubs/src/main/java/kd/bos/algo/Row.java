// Stand-in for the host platform's row of an in-memory row set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) { return values[index]; }

    public Object get(String field) { return values[meta.indexOf(field, true)]; }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : Expr.str(v);
    }

    public Long getLong(String field) {
        BigDecimal d = Expr.num(get(field), true);
        return d == null ? null : d.longValue();
    }

    public Integer getInteger(String field) {
        BigDecimal d = Expr.num(get(field), true);
        return d == null ? null : d.intValue();
    }

    public BigDecimal getBigDecimal(String field) { return Expr.num(get(field), true); }

    public Date getDate(String field) {
        Object v = get(field);
        Date d = Expr.date(v);
        if (v != null && d == null) { throw new IllegalArgumentException("Not a date: " + v); }
        return d;
    }

    @Override
    public String toString() { return java.util.Arrays.toString(values); }
}
