// The stand-in host's import runner: rows in, the import plug-ins' hooks, rows saved through the save operation.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public final class Imports {
    private Imports() {
    }

    /** Row i of the list is sheet row i + 1 in the logger. Basedata cells are maps with number (or id/name). */
    public static ImportLogger run(String entity, List<Map<String, Object>> rows) {
        return run(entity, rows, null);
    }

    /** With override keys (comma separated, among those the import plug-ins offer) a row overwrites the stored record it matches. */
    public static ImportLogger run(String entity, List<Map<String, Object>> rows, String overrideKeys) {
        JSONObject form = Meta.form(entity);
        List<BatchImportPlugin> plugins = new ArrayList<>();
        for (String name : Host.names(form, "importPlugins")) {
            BatchImportPlugin p = Host.create(BatchImportPlugin.class, name, "import plug-in");
            p.setBillFormId(entity);
            plugins.add(p);
        }
        ImportLogger logger = new ImportLogger();
        List<ImportBillData> datas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            datas.add(new ImportBillData((JSONObject) json(rows.get(i)), i + 1, i + 1));
        }
        String keyFields = null;
        for (BatchImportPlugin p : plugins) {
            p.fireBeforeSave(datas, logger);
            if (keyFields == null) {
                keyFields = p.getDefaultKeyFields();
            }
        }
        if (overrideKeys != null) {
            keyFields = offered(plugins, overrideKeys);
        }
        List<AbstractFormPlugin> formPlugins = new ArrayList<>();
        for (String name : Host.names(form, "plugins")) {
            formPlugins.add(Host.create(AbstractFormPlugin.class, name, "plug-in"));
        }
        for (ImportBillData d : datas) {
            int row = d.getStartIndex();
            fillIds(entity, d.getData());
            BeforeImportDataEventArgs args = new BeforeImportDataEventArgs(entity, d.getData());
            for (AbstractFormPlugin fp : formPlugins) {
                fp.beforeImportData(args);
            }
            DynamicObject o;
            try {
                o = toObject(entity, d.getData());
            } catch (IllegalArgumentException e) {
                logger.log(row, e.getMessage()).fail();
                continue;
            }
            if (keyFields != null) {
                matchExisting(entity, o, keyFields.split(","));
            }
            OperationResult r = Ops.run("save", entity, new DynamicObject[]{o}, OperateOption.create());
            if (r.isSuccess()) {
                logger.log(row, null).ok();
            } else {
                logger.log(row, r.getMessage()).fail();
            }
        }
        return logger;
    }

    private static Object json(Object v) {
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                o.put(String.valueOf(e.getKey()), json(e.getValue()));
            }
            return o;
        }
        if (v instanceof Collection) {
            JSONArray a = new JSONArray();
            for (Object x : (Collection<?>) v) {
                a.add(json(x));
            }
            return a;
        }
        return v;
    }

    private static String offered(List<BatchImportPlugin> plugins, String keys) {
        List<String> out = new ArrayList<>();
        for (String k : keys.split(",")) {
            for (BatchImportPlugin p : plugins) {
                for (ComboItem item : p.getOverrideFieldsConfig()) {
                    if (item.getValue().equalsIgnoreCase(k.trim()) && !out.contains(item.getValue())) {
                        out.add(item.getValue());
                    }
                }
            }
        }
        return out.isEmpty() ? null : String.join(",", out);
    }

    /** Basedata cells of the head get the id of the record they name, as the form's import hooks read it. */
    private static void fillIds(String entity, JSONObject data) {
        DynamicObjectType type = Meta.type(entity);
        for (String key : data.keySet()) {
            DynamicProperty p = property(type, key);
            Object v = data.get(key);
            if (p instanceof BasedataProp && v instanceof JSONObject && !((JSONObject) v).containsKey("id")) {
                try {
                    DynamicObject ref = resolve(p.getRefEntity(), key, v);
                    if (ref != null) {
                        ((JSONObject) v).put("id", ref.getPkValue());
                    }
                } catch (IllegalArgumentException e) {
                    // left unresolved: the row fails when it is converted
                }
            }
        }
    }

    private static void matchExisting(String entity, DynamicObject o, String[] keys) {
        for (DynamicObject stored : Store.all(entity)) {
            boolean same = true;
            for (String k : keys) {
                same &= Values.eq(stored.get(k.trim()), o.get(k.trim()));
            }
            if (same) {
                o.set("id", stored.getPkValue());
                return;
            }
        }
    }

    private static DynamicObject toObject(String entity, JSONObject data) {
        DynamicObject o = Meta.newObject(entity);
        for (String key : data.keySet()) {
            Object v = data.get(key);
            if (property(o.getDataEntityType(), key) instanceof EntryProp && v instanceof Collection) {
                DynamicObjectCollection coll = o.getDynamicObjectCollection(key);
                for (Object r : (Collection<?>) v) {
                    DynamicObject row = coll.addNew();
                    if (r instanceof JSONObject) {
                        for (String k : ((JSONObject) r).keySet()) {
                            put(row, k, ((JSONObject) r).get(k));
                        }
                    }
                }
            } else {
                put(o, key, v);
            }
        }
        return o;
    }

    private static void put(DynamicObject o, String key, Object v) {
        DynamicProperty p = property(o.getDataEntityType(), key);
        String type = p == null ? null : p.getKind();
        if (type == null || v == null) {
            o.set(key, v);
        } else if ("basedata".equals(type)) {
            o.set(key, resolve(p.getRefEntity(), key, v));
        } else if ("mulbasedata".equals(type)) {
            DynamicObjectCollection coll = o.getDynamicObjectCollection(key);
            for (Object item : v instanceof Collection ? (Collection<?>) v : Collections.singletonList(v)) {
                DynamicObject ref = resolve(p.getRefEntity(), key, item);
                if (ref != null) {
                    coll.addNew().set("fbasedataid", ref);
                }
            }
        } else if ("date".equals(type)) {
            o.set(key, Values.toDate(v));
        } else if ("decimal".equals(type)) {
            o.set(key, Values.toDecimal(v));
        } else if ("integer".equals(type)) {
            o.set(key, (int) Values.toLong(v));
        } else if ("long".equals(type)) {
            o.set(key, Values.toLong(v));
        } else if ("boolean".equals(type)) {
            o.set(key, Values.toBool(v));
        } else {
            o.set(key, v instanceof String || v instanceof Map ? v : Values.toStr(v));
        }
    }

    private static DynamicObject resolve(String refEntity, String key, Object v) {
        Object id = null;
        Object number = v;
        Object name = null;
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            id = m.get("id");
            number = m.get("number");
            name = m.get("name");
        }
        if (id == null && (number == null || "".equals(number)) && name == null) {
            return null;
        }
        DynamicObject found = id == null ? null : Store.find(refEntity, id);
        if (found != null) {
            return found;
        }
        List<DynamicObject> all = Store.all(refEntity);
        for (Object[] probe : new Object[][]{{"id", id}, {"number", number}, {"name", name}}) {
            if (probe[1] == null) {
                continue;
            }
            for (DynamicObject r : all) {
                if (Values.eq(r.get((String) probe[0]), probe[1])) {
                    return r;
                }
            }
        }
        throw new IllegalArgumentException(key + ": " + refEntity + " " + v + " not found");
    }

    /** The field the metadata declares under this name; the "id" the metadata adds by itself is set as given. */
    private static DynamicProperty property(DynamicObjectType type, String name) {
        IDataEntityProperty p = "id".equalsIgnoreCase(name) ? null : type.getProperty(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }
}
