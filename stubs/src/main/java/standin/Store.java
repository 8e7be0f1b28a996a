// Stand-in helper: the one in-memory store of records for the process.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public final class Store {
    private static final AtomicLong IDS = new AtomicLong(100000000000L);
    /**
     * Records live only in this process-wide map, keyed by lower-cased table name and then by
     * normalised primary key; the platform keeps them in its database, but here nothing outlives
     * the process and clear() empties every table at once.
     */
    private static final Map<String, Map<Object, DynamicObject>> DATA = new ConcurrentHashMap<>();

    private Store() {
    }

    public static void clear() {
        DATA.clear();
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        // An entity whose metadata names a "table" shares that table (e.g. a declaration list on the declaration main table).
        com.alibaba.fastjson.JSONObject f = Meta.form(entity);
        String name = f != null && f.getString("table") != null ? f.getString("table") : entity;
        String k = name == null ? "" : name.toLowerCase(Locale.ROOT);
        Map<Object, DynamicObject> t = DATA.get(k);
        if (t == null) {
            DATA.putIfAbsent(k, shipped(name));
            t = DATA.get(k);
        }
        return t;
    }

    /** A fresh table starts with the records the application ships for it: data/<entity>.json, an array of records. */
    private static Map<Object, DynamicObject> shipped(String entity) {
        Map<Object, DynamicObject> t = new LinkedHashMap<>();
        InputStream in = entity == null ? null : Store.class.getClassLoader().getResourceAsStream("data/" + entity + ".json");
        if (in != null) {
            try (InputStream s = in) {
                for (Object r : JSON.parseArray(IOUtils.toString(s, StandardCharsets.UTF_8))) {
                    DynamicObject o = Meta.newObject(entity);
                    ((JSONObject) r).forEach(o::set);
                    t.put(Values.normPk(o.getPkValue()), o);
                }
            } catch (IOException e) {
                throw new IllegalStateException("data/" + entity + ".json", e);
            }
        }
        return t;
    }

    public static DynamicObject save(DynamicObject o) {
        if (Values.isEmptyPk(o.getPkValue())) {
            o.set("id", nextId());
        }
        giveRowIds(o);
        Map<Object, DynamicObject> t = table(o.getDataEntityType().getName());
        synchronized (t) {
            t.put(Values.normPk(o.getPkValue()), copy(o));
        }
        return o;
    }

    private static void giveRowIds(DynamicObject o) {
        for (String name : o.propertyNames()) {
            Object v = o.containsProperty(name) ? o.get(name) : null;
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row == null) {
                        continue;
                    }
                    if (Values.isEmptyPk(row.getPkValue())) {
                        row.set("id", nextId());
                    }
                    giveRowIds(row);
                }
            }
        }
    }

    public static List<DynamicObject> all(String entity) {
        Map<Object, DynamicObject> t = table(entity);
        List<DynamicObject> stored;
        synchronized (t) {
            stored = new ArrayList<>(t.values());
        }
        List<DynamicObject> out = new ArrayList<>(stored.size());
        for (DynamicObject o : stored) {
            out.add(resolve(copy(o), 0));
        }
        return out;
    }

    public static DynamicObject find(String entity, Object pk) {
        Map<Object, DynamicObject> t = table(entity);
        DynamicObject o;
        synchronized (t) {
            o = t.get(Values.normPk(pk));
        }
        return o == null ? null : resolve(copy(o), 0);
    }

    public static boolean delete(String entity, Object pk) {
        Map<Object, DynamicObject> t = table(entity);
        synchronized (t) {
            return t.remove(Values.normPk(pk)) != null;
        }
    }

    /** Basedata values are read again from the store by id, so they show the current record. */
    private static DynamicObject resolve(DynamicObject o, int depth) {
        for (String name : o.propertyNames()) {
            Object v = o.containsProperty(name) ? o.get(name) : null;
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row != null) {
                        resolve(row, depth);
                    }
                }
            } else if (v instanceof DynamicObject && depth < 3) {
                DynamicObject ref = (DynamicObject) v;
                Map<Object, DynamicObject> t = table(ref.getDataEntityType().getName());
                DynamicObject stored;
                synchronized (t) {
                    stored = t.get(Values.normPk(ref.getPkValue()));
                }
                if (stored != null) {
                    o.set(name, resolve(copy(stored), depth + 1));
                }
            }
        }
        return o;
    }

    /** A deep copy: entries, basedata values and their rows are copied too. */
    public static DynamicObject copy(DynamicObject o) {
        DynamicObject c = new DynamicObject(o.getDataEntityType());
        c.setParent(o.getParent());
        for (String name : o.propertyNames()) {
            if (!o.containsProperty(name)) {
                continue;
            }
            Object v = o.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection dst = src instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), c)
                        : src instanceof LocaleDynamicObjectCollection
                        ? new LocaleDynamicObjectCollection(src.getDynamicObjectType(), c)
                        : new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject row : src) {
                    if (row == null) {
                        continue;
                    }
                    DynamicObject r = copy(row);
                    r.setParent(c);
                    dst.add(r);
                }
                v = dst;
            } else if (v instanceof DynamicObject) {
                v = copy((DynamicObject) v);
            }
            c.set(name, v);
        }
        return c;
    }
}
