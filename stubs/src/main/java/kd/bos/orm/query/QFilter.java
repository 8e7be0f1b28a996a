// Stand-in for the host platform's query filter: evaluated against stored records, printable for DataSet.filter.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.StoreQuery;
import standin.Values;

public class QFilter {
    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public String getProperty() { return property; }
    public Object getValue() { return value; }
    public void __setProperty(String property) { this.property = property; }

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new QFilterNest("AND", f));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) { return and(new QFilter(property, cp, value)); }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new QFilterNest("OR", f));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) { return or(new QFilter(property, cp, value)); }

    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> out = new ArrayList<>();
        for (QFilterNest n : nests) {
            out.add(n);
            if (recursive) {
                out.addAll(n.getFilter().getNests(true));
            }
        }
        return out;
    }

    public QFilter[] toArray() { return new QFilter[]{this}; }

    public boolean test(DynamicObject o) { return test(o, null); }

    /** Evaluated left to right; a path through an entry matches when any row matches (or the row fixed in ctx). */
    public boolean test(DynamicObject o, Map<String, DynamicObject> ctx) {
        boolean r = self(o, ctx);
        for (QFilterNest n : nests) {
            r = "AND".equals(n.getOp()) ? r && n.getFilter().test(o, ctx) : r || n.getFilter().test(o, ctx);
        }
        return r;
    }

    private boolean self(DynamicObject o, Map<String, DynamicObject> ctx) {
        List<Object> vals = property != null && property.trim().matches("-?\\d+")
                ? Collections.<Object>singletonList(property.trim()) : StoreQuery.values(o, property, ctx);
        for (Object v : vals) {
            if (one(v)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                out.add(Array.get(value, i));
            }
            return out;
        }
        return Collections.singletonList(value);
    }

    private boolean one(Object v) {
        Integer c;
        switch (cp) {
            case "=": return v != null ? Values.eq(v, value) : value instanceof Number && Values.eq(0L, value); // an empty id or number is stored as 0
            case "!=": case "<>": return value != null && (v != null ? !Values.eq(v, value) : value instanceof Number
                    ? !Values.eq(0L, value) : value instanceof String && !"".equals(value)); // an empty id is 0, an empty text ''
            case ">": c = Values.compare(v, value); return v != null && c != null && c > 0;
            case ">=": c = Values.compare(v, value); return v != null && c != null && c >= 0;
            case "<": c = Values.compare(v, value); return v != null && c != null && c < 0;
            case "<=": c = Values.compare(v, value); return v != null && c != null && c <= 0;
            case "in": return v != null && items(value).stream().anyMatch(x -> Values.eq(v, x));
            case "not in": return items(value).stream().noneMatch(x -> Values.eq(v != null ? v : 0L, x)); // an empty id is 0
            case "like": return v != null && like(Values.toStr(v), Values.toStr(value));
            case "not like": return v != null && !like(Values.toStr(v), Values.toStr(value));
            case "ftlike": return v != null && Values.toStr(v).contains(Values.toStr(value).replace("%", ""));
            case "is null": return v == null;
            case "is not null": return v != null;
            default: throw new IllegalArgumentException("compare type " + cp);
        }
    }

    private static boolean like(String s, String pattern) {
        return pattern != null && Values.like(s, pattern);
    }

    private static String text(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return "null";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        return "'" + Values.toStr(v).replace("'", "''") + "'";
    }

    private String selfText() {
        switch (cp) {
            case "is null": case "is not null":
                return property + " " + cp;
            case "in": case "not in":
                List<Object> xs = items(value);
                if (xs.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder();
                for (Object x : xs) {
                    sb.append(sb.length() == 0 ? "" : ",").append(text(x));
                }
                return property + " " + cp + " (" + sb + ")";
            default:
                return property + " " + cp + " " + text(value);
        }
    }

    @Override
    public String toString() {
        String s = selfText();
        for (QFilterNest n : nests) {
            s = "(" + s + ") " + n.getOp() + " (" + n.getFilter() + ")";
        }
        return s;
    }

    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() { return op; }
        public QFilter getFilter() { return filter; }

        @Override
        public String toString() { return op + " " + filter; }
    }
}
