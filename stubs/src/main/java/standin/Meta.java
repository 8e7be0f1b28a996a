// Stand-in helper: reads the metadata/<id>.json definitions from the classpath and builds types from them.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Meta {
    private static final Map<String, Object> FORMS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Meta() {
    }

    public static JSONObject form(String id) {
        if (id == null) {
            return null;
        }
        Object f = FORMS.computeIfAbsent(id, k -> {
            InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + k + ".json");
            if (in == null) {
                return Boolean.FALSE;
            }
            try (InputStream s = in) {
                return JSON.parseObject(IOUtils.toString(s, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("metadata/" + k + ".json", e);
            }
        });
        return f instanceof JSONObject ? (JSONObject) f : null;
    }

    public static DynamicObjectType type(String entity) {
        return mainType(entity);
    }

    public static MainEntityType mainType(String entity) {
        if (entity == null) {
            return new MainEntityType(null);
        }
        return TYPES.computeIfAbsent(entity.toLowerCase(Locale.ROOT), k -> build(entity));
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(type(entity));
    }

    private static MainEntityType build(String entity) {
        MainEntityType t = new MainEntityType(entity);
        JSONObject f = form(entity);
        JSONObject fields = f == null ? null : f.getJSONObject("fields");
        JSONObject combos = f == null ? null : f.getJSONObject("combos");
        if (f != null && f.getString("name") != null) {
            t.setDisplayName(new LocaleString(f.getString("name")));
        }
        addFields(t, fields, combos);
        JSONObject entries = f == null ? null : f.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                DynamicObjectType rowType = new DynamicObjectType(entry);
                addFields(rowType, entries.getJSONObject(entry), combos);
                t.addProperty(new EntryProp(entry)).setItemType(rowType);
            }
        }
        return t;
    }

    private static void addFields(DynamicObjectType t, JSONObject fields, JSONObject combos) {
        if (fields == null || !fields.containsKey("id")) {
            t.addProperty(new DynamicProperty("id", "long", null));
        }
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            if (fields.get(name) instanceof JSONObject) {
                // a field given as an object is a sub-entry of this entry: {sub-entry: {field: type}}
                DynamicObjectType rowType = new DynamicObjectType(name);
                addFields(rowType, fields.getJSONObject(name), combos);
                t.addProperty(new EntryProp(name)).setItemType(rowType);
                continue;
            }
            String spec = fields.getString(name);
            if (spec == null) {
                // a field given as null is left out, e.g. "id" of a page that keeps no record of its own
                continue;
            }
            int colon = spec.indexOf(':');
            String kind = colon < 0 ? spec : spec.substring(0, colon);
            String ref = colon < 0 ? null : spec.substring(colon + 1);
            if ("basedata".equals(kind)) {
                t.addProperty(new BasedataProp(name, ref));
            } else if ("mulbasedata".equals(kind)) {
                DynamicObjectType rowType = new DynamicObjectType(name);
                rowType.addProperty(new DynamicProperty("id", "long", null));
                rowType.addProperty(new BasedataProp("fbasedataid", ref));
                t.addProperty(new MulBasedataProp(name, ref)).setItemType(rowType);
            } else if ("combo".equals(kind)) {
                ComboProp p = new ComboProp(name);
                JSONObject items = combos == null ? null : combos.getJSONObject(name);
                if (items != null) {
                    for (String value : items.keySet()) {
                        p.getComboItems().add(new ValueMapItem("", value, new LocaleString(items.getString(value))));
                    }
                }
                t.addProperty(p);
            } else {
                t.addProperty(new DynamicProperty(name, kind, ref));
            }
        }
    }
}
