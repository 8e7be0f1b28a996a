// Stand-in for the host platform's property bag.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Meta;
import standin.Store;
import standin.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, String> names = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type != null ? type : new DynamicObjectType(null);
    }

    public DynamicObjectType getDataEntityType() { return type; }
    public DynamicObjectType getDynamicObjectType() { return type; }
    public Object getParent() { return parent; }
    public void setParent(Object parent) { this.parent = parent; }

    private static String key(String name) { return name.toLowerCase(Locale.ROOT); }

    private DynamicProperty prop(String name) {
        IDataEntityProperty p = type.getProperty(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    /** Names of the declared properties, then of the values set without a declaration. */
    public List<String> propertyNames() {
        List<String> out = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            out.add(p.getName());
        }
        for (Map.Entry<String, String> e : names.entrySet()) {
            if (type.getProperty(e.getKey()) == null) {
                out.add(e.getValue());
            }
        }
        return out;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(key(name));
    }

    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k)) {
            return values.get(k);
        }
        DynamicProperty p = prop(name);
        if (p != null) {
            return p.isCollection() ? getDynamicObjectCollection(name) : p.getDefaultValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (k.endsWith("_id") && k.length() > 3) {
            String base = name.substring(0, name.length() - 3);
            Object v = values.get(key(base));
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).getPkValue();
            }
            DynamicProperty bp = prop(base);
            if (bp != null && "basedata".equals(bp.getKind())) {
                return 0L;
            }
        }
        // Unknown names give null here, while the platform object throws for a property its type
        // lacks.
        return null;
    }

    public Object get(int index) {
        return get(propertyNames().get(index));
    }

    public void set(String name, Object value) {
        DynamicProperty p = prop(name);
        if (p != null && "basedata".equals(p.getKind()) && value != null && !(value instanceof DynamicObject)) {
            value = reference(p.getRefEntity(), value);
        }
        if (p != null && "mulbasedata".equals(p.getKind()) && value != null && !(value instanceof DynamicObjectCollection)) {
            MulBasedataDynamicObjectCollection c = new MulBasedataDynamicObjectCollection(p.getItemType(), this);
            Object[] ids = value instanceof Collection ? ((Collection<?>) value).toArray()
                    : value instanceof Object[] ? (Object[]) value : new Object[]{value};
            for (Object id : ids) {
                c.addNew().set("fbasedataid", id);
            }
            value = c;
        }
        if (p != null && p.isCollection() && value == null) {
            values.remove(key(name));
            return;
        }
        String k = key(name);
        values.put(k, value);
        if (!names.containsKey(k)) {
            names.put(k, name);
        }
    }

    /** A basedata value set by id: the stored record, or a record holding only the id. */
    private static DynamicObject reference(String entity, Object id) {
        if (Values.isEmptyPk(id)) {
            return null;
        }
        Object pk = Values.normPk(id);
        DynamicObject found = entity == null ? null : Store.find(entity, pk);
        if (found == null) {
            found = new DynamicObject(entity == null ? new DynamicObjectType(null) : Meta.type(entity));
            found.set("id", pk);
        }
        return found;
    }

    public Object getPkValue() { return get("id"); }
    public String getString(String name) { return Values.toStr(get(name)); }
    public long getLong(String name) { return Values.toLong(get(name)); }
    public int getInt(String name) { return (int) Values.toLong(get(name)); }
    public BigDecimal getBigDecimal(String name) { return Values.toDecimal(get(name)); }
    public Date getDate(String name) { return Values.toDate(get(name)); }
    public boolean getBoolean(String name) { return Values.toBool(get(name)); }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(Values.toStr(v));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(key(name));
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        int dot = name.indexOf('.');
        if (v == null && dot > 0 && prop(name) == null) {
            DynamicObject head = getDynamicObject(name.substring(0, dot));
            if (head != null) {
                return head.getDynamicObjectCollection(name.substring(dot + 1));
            }
        }
        DynamicProperty p = prop(name);
        DynamicObjectCollection c = p != null && "mulbasedata".equals(p.getKind())
                ? new MulBasedataDynamicObjectCollection(p.getItemType(), this)
                : new DynamicObjectCollection(p != null && p.getItemType() != null ? p.getItemType() : new DynamicObjectType(name), this);
        set(name, c);
        return c;
    }

    @Override
    public String toString() {
        return (type.getName() == null ? "" : type.getName()) + values;
    }
}
