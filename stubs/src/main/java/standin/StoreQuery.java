// Stand-in helper: runs the data layer's queries over the store (select fields, filters, order, sums).
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class StoreQuery {
    private static final Pattern FUNC = Pattern.compile("(?i)(sum|count|max|min|avg)\\s*\\((.*)\\)");
    private static final Pattern AS = Pattern.compile("(?i)^(.*\\S)\\s+as\\s+(\\S+)$|^([\\w.]+)\\s+(\\w+)$");

    private StoreQuery() {
    }

    private static final class Field {
        String path;
        String alias;
        String func;
    }

    private static final class Hit {
        DynamicObject rec;
        Map<String, DynamicObject> ctx;
        Object[] vals;
    }

    private static List<Field> parse(String text) {
        List<Field> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        text = text == null ? "" : text;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                String s = text.substring(start, i).trim();
                start = i + 1;
                if (s.isEmpty()) {
                    continue;
                }
                Field f = new Field();
                Matcher as = AS.matcher(s);
                boolean bare = as.matches() && as.group(1) == null; // "path alias" without "as"
                f.alias = as.matches() ? as.group(bare ? 4 : 2) : s;
                String expr = as.matches() ? as.group(bare ? 3 : 1).trim() : s;
                Matcher fn = FUNC.matcher(expr);
                if (fn.matches()) {
                    f.func = fn.group(1).toLowerCase(Locale.ROOT);
                    expr = fn.group(2).trim();
                }
                f.path = expr;
                out.add(f);
            }
        }
        return out;
    }

    /** Every value a dotted path reaches; an entry fixed in ctx gives its one row, another gives all rows. */
    public static List<Object> values(DynamicObject rec, String path, Map<String, DynamicObject> ctx) {
        List<Object> out = new ArrayList<>();
        if (rec != null && path.indexOf('.') > 0 && rec.containsProperty(path)) {
            out.add(rec.get(path));
        } else {
            walk(rec, path.split("\\."), 0, "", ctx == null ? Collections.emptyMap() : ctx, out, false);
        }
        return out;
    }

    private static void walk(Object cur, String[] segs, int i, String prefix, Map<String, DynamicObject> ctx,
                             List<Object> out, boolean raw) {
        if (i == segs.length) {
            out.add(cur);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(cur != null && i == segs.length - 1 && "id".equalsIgnoreCase(segs[i]) ? cur : null);
            return;
        }
        String seg = segs[i].trim();
        String p = (prefix.isEmpty() ? "" : prefix + ".") + seg.toLowerCase(Locale.ROOT);
        Object v = ((DynamicObject) cur).get(seg);
        boolean last = i + 1 == segs.length;
        if (!(v instanceof DynamicObjectCollection) || raw && last) {
            walk(v, segs, i + 1, p, ctx, out, raw);
            return;
        }
        String[] rest = segs;
        if (last && v instanceof MulBasedataDynamicObjectCollection) {
            rest = Arrays.copyOf(segs, segs.length + 1);
            rest[segs.length] = "fbasedataid";
        } else if (last && !ctx.containsKey(p)) {
            out.add(v);
            return;
        }
        List<DynamicObject> rows = ctx.containsKey(p) ? Collections.singletonList(ctx.get(p)) : (DynamicObjectCollection) v;
        if (rows.isEmpty()) {
            out.add(null);
        }
        for (DynamicObject row : rows) {
            walk(row, rest, i + 1, p, ctx, out, raw);
        }
    }

    /** One context per combination of the rows of the entries that the paths pass through. */
    private static List<Map<String, DynamicObject>> contexts(DynamicObject rec, List<String> paths) {
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        ctxs.add(new HashMap<>());
        for (String path : paths) {
            if (rec.containsProperty(path)) {
                continue;
            }
            String[] segs = path.split("\\.");
            for (int n = 1; n <= segs.length; n++) {
                String p = String.join(".", Arrays.copyOf(segs, n)).toLowerCase(Locale.ROOT).replace(" ", "");
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> ctx : ctxs) {
                    List<Object> vs = new ArrayList<>();
                    if (!ctx.containsKey(p)) {
                        walk(rec, Arrays.copyOf(segs, n), 0, "", ctx, vs, true);
                    }
                    Object v = vs.isEmpty() ? null : vs.get(0);
                    if (!(v instanceof DynamicObjectCollection)) {
                        next.add(ctx);
                    } else if (((DynamicObjectCollection) v).isEmpty()) {
                        Map<String, DynamicObject> m = new HashMap<>(ctx);
                        m.put(p, null);
                        next.add(m);
                    } else {
                        for (DynamicObject row : (DynamicObjectCollection) v) {
                            Map<String, DynamicObject> m = new HashMap<>(ctx);
                            m.put(p, row);
                            next.add(m);
                        }
                    }
                }
                ctxs = next;
            }
        }
        return ctxs;
    }

    /** A value as a query returns it: basedata as its id, multi-language text as text. */
    private static Object plain(Object v) {
        return v instanceof DynamicObjectCollection ? null : Values.plain(v);
    }

    private static Object first(DynamicObject rec, String path, Map<String, DynamicObject> ctx) {
        List<Object> vs = values(rec, path, ctx);
        Object v = plain(vs.isEmpty() ? null : vs.get(0));
        if (v != null) {
            return v;
        }
        return isReference(rec.getDynamicObjectType(), path.replaceAll("(?i)\\.id$", "").split("\\.")) ? (Object) 0L : null;
    }

    /** Whether the path ends on a basedata field: the platform stores an empty one as 0, and a query reads it so. */
    private static boolean isReference(DynamicObjectType type, String[] segs) {
        for (int i = 0; type != null && i < segs.length; i++) {
            IDataEntityProperty p = type.getProperty(segs[i].trim());
            if (!(p instanceof DynamicProperty)) {
                return false;
            }
            DynamicProperty d = (DynamicProperty) p;
            if (i == segs.length - 1) {
                return "basedata".equals(d.getKind());
            }
            type = d.getItemType() != null ? d.getItemType() : d.getRefEntity() != null ? Meta.type(d.getRefEntity()) : null;
        }
        return false;
    }

    private static boolean matches(QFilter[] filters, DynamicObject rec, Map<String, DynamicObject> ctx) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(rec, ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whole stored records (copies) that pass the filters, ordered and cut to top (top <= 0: all). */
    public static List<DynamicObject> records(String entity, QFilter[] filters, String orderBy, int top) {
        List<Hit> hits = new ArrayList<>();
        for (DynamicObject rec : Store.all(entity)) {
            if (matches(filters, rec, null)) {
                Hit h = new Hit();
                h.rec = rec;
                h.vals = new Object[0];
                hits.add(h);
            }
        }
        sort(hits, Collections.<Field>emptyList(), orderBy);
        List<DynamicObject> out = new ArrayList<>();
        for (Hit h : hits) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            out.add(h.rec);
        }
        return out;
    }

    /** Flat rows of the selected fields; names receives the column names (alias or the text). */
    public static List<Object[]> rows(String entity, String selectFields, QFilter[] filters, String orderBy, int top,
                                      List<String> names) {
        List<Field> fields = parse(selectFields);
        List<String> paths = new ArrayList<>();
        boolean grouped = false;
        for (Field f : fields) {
            names.add(f.alias);
            grouped |= f.func != null;
            if (!"*".equals(f.path)) {
                paths.add(f.path);
            }
        }
        List<Hit> hits = new ArrayList<>();
        // Every stored record of the entity is deep-copied and each filter is tested against it in
        // memory on each call, whereas the platform turns the select fields, filters and order
        // into a query run by its database.
        for (DynamicObject rec : Store.all(entity)) {
            for (Map<String, DynamicObject> ctx : contexts(rec, paths)) {
                if (!matches(filters, rec, ctx)) {
                    continue;
                }
                Hit h = new Hit();
                h.rec = rec;
                h.ctx = ctx;
                h.vals = new Object[fields.size()];
                for (int i = 0; i < fields.size(); i++) {
                    h.vals[i] = "*".equals(fields.get(i).path) ? 1 : first(rec, fields.get(i).path, ctx);
                }
                hits.add(h);
            }
        }
        if (grouped) {
            hits = group(fields, hits);
        }
        sort(hits, fields, orderBy);
        List<Object[]> out = new ArrayList<>();
        for (Hit h : hits) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            out.add(h.vals);
        }
        return out;
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = rows(entity, selectFields, filters, orderBy, top, names);
        DynamicObjectType t = new DynamicObjectType(entity);
        for (String n : names) {
            t.addProperty(new DynamicProperty(n, "text", null));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(t, null);
        for (Object[] r : rows) {
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < names.size(); i++) {
                o.set(names.get(i), r[i]);
            }
            out.add(o);
        }
        return out;
    }

    private static List<Hit> group(List<Field> fields, List<Hit> hits) {
        Map<List<String>, List<Hit>> groups = new LinkedHashMap<>();
        for (Hit h : hits) {
            List<String> key = new ArrayList<>();
            for (int i = 0; i < fields.size(); i++) {
                if (fields.get(i).func == null) {
                    key.add(Values.toStr(h.vals[i]));
                }
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(h);
        }
        boolean anyPlain = fields.stream().anyMatch(f -> f.func == null);
        if (groups.isEmpty() && !anyPlain) {
            groups.put(Collections.<String>emptyList(), new ArrayList<>());
        }
        List<Hit> out = new ArrayList<>();
        for (List<Hit> g : groups.values()) {
            Hit r = new Hit();
            r.rec = g.isEmpty() ? null : g.get(0).rec;
            r.ctx = g.isEmpty() ? null : g.get(0).ctx;
            r.vals = new Object[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                String fn = fields.get(i).func;
                r.vals[i] = fn == null ? g.get(0).vals[i] : aggregate(fn, g, i);
            }
            out.add(r);
        }
        return out;
    }

    private static Object aggregate(String fn, List<Hit> g, int i) {
        BigDecimal sum = null;
        Object best = null;
        long count = 0;
        for (Hit h : g) {
            Object v = h.vals[i];
            if (v == null) {
                continue;
            }
            count++;
            sum = sum == null ? Values.toDecimal(v) : sum.add(Values.toDecimal(v));
            Integer c = best == null ? null : Values.compare(v, best);
            if (best == null || c != null && ("max".equals(fn) ? c > 0 : c < 0)) {
                best = v;
            }
        }
        switch (fn) {
            case "count": return count;
            case "sum": return sum;
            case "avg": return sum == null ? null : sum.divide(BigDecimal.valueOf(count), 10, RoundingMode.HALF_UP);
            default: return best;
        }
    }

    private static void sort(List<Hit> hits, List<Field> fields, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        List<String[]> keys = new ArrayList<>();
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (!w[0].isEmpty()) {
                keys.add(new String[]{w[0], w.length > 1 ? w[1].toLowerCase(Locale.ROOT) : "asc"});
            }
        }
        hits.sort((a, b) -> {
            for (String[] k : keys) {
                Object va = key(a, fields, k[0]);
                Object vb = key(b, fields, k[0]);
                int c;
                if (va == null || vb == null) {
                    c = va == vb ? 0 : va == null ? -1 : 1;
                } else {
                    Integer r = Values.compare(va, vb);
                    c = r != null ? r : va.toString().compareTo(vb.toString());
                }
                if (c != 0) {
                    return "desc".equals(k[1]) ? -c : c;
                }
            }
            return 0;
        });
    }

    private static Object key(Hit h, List<Field> fields, String name) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).alias.equalsIgnoreCase(name)) {
                return h.vals[i];
            }
        }
        return h.rec == null ? null : first(h.rec, name, h.ctx);
    }
}
