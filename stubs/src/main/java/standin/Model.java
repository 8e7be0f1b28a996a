// Stand-in host: the data model behind a view (values, entries, current rows, change events).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class Model implements IDataModel {
    private final View view;
    private final String entity;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    public Model(View view, String entity, DynamicObject data) {
        this.view = view;
        this.entity = entity;
        this.data = data;
    }

    public String getEntity() { return entity; }

    public void setData(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        dataChanged = false;
    }

    private static String k(String name) { return name.toLowerCase(Locale.ROOT); }

    private DynamicObjectType mainType() { return data.getDataEntityType(); }

    private List<DynamicProperty> entryProps() {
        List<DynamicProperty> out = new ArrayList<>();
        for (IDataEntityProperty p : mainType().getProperties()) {
            if (p instanceof DynamicProperty && "entry".equals(((DynamicProperty) p).getKind())) {
                out.add((DynamicProperty) p);
            }
        }
        return out;
    }

    private static boolean declares(DynamicObjectType t, String name) {
        return t != null && t.getProperty(name) != null;
    }

    public String parentEntry(String entry) {
        for (DynamicProperty p : entryProps()) {
            IDataEntityProperty sub = p.getItemType() == null ? null : p.getItemType().getProperty(entry);
            if (sub instanceof DynamicProperty && "entry".equals(((DynamicProperty) sub).getKind())) {
                return p.getName();
            }
        }
        return null;
    }

    public boolean isEntry(String name) {
        IDataEntityProperty p = mainType().getProperty(name);
        return p instanceof DynamicProperty && "entry".equals(((DynamicProperty) p).getKind()) || parentEntry(name) != null;
    }

    public String entryOf(String field) {
        if (field.indexOf('.') > 0 || declares(mainType(), field) && !isEntry(field)) {
            return null;
        }
        for (DynamicProperty p : entryProps()) {
            IDataEntityProperty f = p.getItemType() == null ? null : p.getItemType().getProperty(field);
            if (f != null && !(f instanceof DynamicProperty && "entry".equals(((DynamicProperty) f).getKind()))) {
                return p.getName();
            }
        }
        for (DynamicProperty p : entryProps()) {
            for (IDataEntityProperty sub : p.getItemType() == null ? new ArrayList<IDataEntityProperty>() : p.getItemType().getProperties()) {
                DynamicObjectType subType = sub instanceof DynamicProperty ? ((DynamicProperty) sub).getItemType() : null;
                if (subType != null && "entry".equals(((DynamicProperty) sub).getKind()) && subType.getProperty(field) != null) {
                    return sub.getName();
                }
            }
        }
        return null;
    }

    private DynamicObjectType rowType(String entry) {
        IDataEntityProperty p = mainType().getProperty(entry);
        String parent = p == null ? parentEntry(entry) : null;
        if (parent != null) {
            p = rowType(parent).getProperty(entry);
        }
        return p instanceof DynamicProperty ? ((DynamicProperty) p).getItemType() : null;
    }

    private DynamicObject rowAt(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int row) {
        if (isEntry(name)) {
            return getEntryEntity(name);
        }
        String entry = entryOf(name);
        if (entry == null) {
            return data.get(name);
        }
        DynamicObject r = rowAt(entry, row);
        return r == null ? null : r.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String entry = entryOf(name);
        int index = entry == null ? -1 : row < 0 ? getEntryCurrentRowIndex(entry) : row;
        setValueOn(entry == null ? data : rowAt(entry, index), name, value, index);
    }

    @Override
    public void setValue(String name, Object value, int row, int parentRow) {
        String entry = entryOf(name);
        String parent = entry == null ? null : parentEntry(entry);
        if (parent == null) {
            setValue(name, value, row);
            return;
        }
        DynamicObject parentRowObj = getEntryRowEntity(parent, parentRow);
        DynamicObjectCollection rows = parentRowObj == null ? null : parentRowObj.getDynamicObjectCollection(entry);
        setValueOn(rows != null && row >= 0 && row < rows.size() ? rows.get(row) : null, name, value, row);
    }

    private void setValueOn(DynamicObject target, String name, Object value, int index) {
        if (target == null) {
            return;
        }
        Object old = target.get(name);
        IDataEntityProperty prop = target.getDataEntityType().getProperty(name);
        if (prop instanceof DynamicProperty && "mulbasedata".equals(((DynamicProperty) prop).getKind())
                && !(value instanceof DynamicObjectCollection)) {
            setMulBasedata(target, (DynamicProperty) prop, value);
        } else {
            target.set(name, convert(prop, value));
        }
        Object now = target.get(name);
        dataChanged = true;
        if (initDepth == 0 && !same(old, now)) {
            IDataEntityProperty p = prop != null ? prop : new DynamicProperty(name, "text", null);
            view.firePropertyChanged(new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(index, target, old, now)}));
        }
    }

    private static Object convert(IDataEntityProperty prop, Object v) {
        if (!(prop instanceof DynamicProperty) || v == null) {
            return v;
        }
        String kind = ((DynamicProperty) prop).getKind();
        if ("decimal".equals(kind) && !(v instanceof java.math.BigDecimal) && !"".equals(v)) {
            return Values.toDecimal(v);
        }
        if ("long".equals(kind) && !(v instanceof Long) && !"".equals(v)) {
            return Values.toLong(v);
        }
        if ("integer".equals(kind) && !(v instanceof Integer) && !"".equals(v)) {
            return (int) Values.toLong(v);
        }
        if ("boolean".equals(kind) && !(v instanceof Boolean)) {
            return Values.toBool(v);
        }
        if ("date".equals(kind) && v instanceof String) {
            return "".equals(v) ? null : Values.toDate(v);
        }
        return v;
    }

    private static void setMulBasedata(DynamicObject target, DynamicProperty prop, Object value) {
        DynamicObjectCollection rows = target.getDynamicObjectCollection(prop.getName());
        rows.clear();
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value == null || "".equals(value) ? new ArrayList<Object>() : Arrays.asList(String.valueOf(value).split(","));
        for (Object item : items) {
            if (Values.isEmptyPk(item)) {
                continue;
            }
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", item);
            DynamicObject ref = row.getDynamicObject("fbasedataid");
            row.set("fbasedataid_id", ref == null ? Values.normPk(item) : ref.getPkValue());
        }
    }

    private static boolean same(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) a).getPkValue()).equals(String.valueOf(((DynamicObject) b).getPkValue()));
        }
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
        }
        return a != null && a.equals(b);
    }

    @Override
    public DynamicObject getDataEntity() { return data; }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) { return data; }

    @Override
    public DynamicObjectType getDataEntityType() { return data.getDataEntityType(); }

    @Override
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty p = mainType().getProperty(name);
        if (p != null) {
            return p;
        }
        String entry = entryOf(name);
        return entry == null ? null : rowType(entry).getProperty(name);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        String parent = parentEntry(entry);
        if (parent == null) {
            return data.getDynamicObjectCollection(entry);
        }
        DynamicObject parentRow = rowAt(parent, -1);
        return parentRow == null ? new DynamicObjectCollection(rowType(entry), null) : parentRow.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject[] getEntryEntity(String entry, int start, int end) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        List<DynamicObject> out = new ArrayList<>();
        for (int i = Math.max(0, start); i < Math.min(end, rows.size()); i++) {
            out.add(rows.get(i));
        }
        return out.toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entry) { return getEntryEntity(entry).size(); }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        Integer r = currentRows.get(k(entry));
        int size = getEntryEntity(entry).size();
        if (r == null || r >= size) {
            return size > 0 ? 0 : -1;
        }
        return r;
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(k(entry), row);
        for (DynamicProperty p : entryProps()) {
            if (entry.equalsIgnoreCase(parentEntry(p.getName()))) {
                currentRows.remove(k(p.getName()));
            }
        }
    }

    @Override
    public int createNewEntryRow(String entry) {
        return batchCreateNewEntryRow(entry, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObjectType type = rowType(entry);
        int[] idx = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row;
            if (type != null && rows.getDynamicObjectType() != type) {
                row = new DynamicObject(type);
                row.setParent(rows.getParent());
                rows.add(row);
                row.set("seq", rows.size());
            } else {
                row = rows.addNew();
            }
            idx[i] = rows.size() - 1;
            added[i] = new RowDataEntity(idx[i], row);
        }
        if (count > 0) {
            currentRows.put(k(entry), idx[count - 1]);
            dataChanged = true;
            if (initDepth == 0) {
                view.fireAfterAddRow(new AfterAddRowEventArgs(new EntryProp(entry), added));
            }
        }
        return idx;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection list = getEntryEntity(entry);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < list.size()) {
                list.remove(sorted[i]);
            }
        }
        for (int i = 0; i < list.size(); i++) {
            list.get(i).set("seq", i + 1);
        }
        currentRows.remove(k(entry));
        dataChanged = true;
        if (initDepth == 0) {
            view.fireAfterDeleteRow(new AfterDeleteRowEventArgs(new EntryProp(entry), sorted));
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(k(entry));
        dataChanged = true;
    }

    @Override
    public void beginInit() { initDepth++; }

    @Override
    public void endInit() { initDepth = Math.max(0, initDepth - 1); }

    @Override
    public void setDataChanged(boolean changed) { this.dataChanged = changed; }
}
