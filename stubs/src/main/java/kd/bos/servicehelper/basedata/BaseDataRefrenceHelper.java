// Stand-in for the host platform's base data reference check: scans stored records of entities with a basedata field of that entity.
package kd.bos.servicehelper.basedata;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Meta;
import standin.Store;

public class BaseDataRefrenceHelper {

    public static boolean isRefrenced(String entity, Object pk) {
        if (pk == null) {
            return false;
        }
        for (String id : metadataIds()) {
            JSONObject form = Meta.form(id);
            if (form == null) {
                continue;
            }
            JSONObject fields = form.getJSONObject("fields");
            JSONObject entries = form.getJSONObject("entries");
            for (DynamicObject o : Store.all(id)) {
                if (refers(o, fields, entity, pk)) {
                    return true;
                }
                if (entries != null) {
                    for (String entry : entries.keySet()) {
                        for (DynamicObject row : o.getDynamicObjectCollection(entry)) {
                            if (refers(row, entries.getJSONObject(entry), entity, pk)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean refers(DynamicObject o, JSONObject fields, String entity, Object pk) {
        if (fields == null) {
            return false;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String type = String.valueOf(f.getValue());
            if (!type.equalsIgnoreCase("basedata:" + entity) && !type.equalsIgnoreCase("mulbasedata:" + entity)) {
                continue;
            }
            Object v = o.containsProperty(f.getKey()) ? o.get(f.getKey()) : null;
            if (v instanceof Collection) {
                for (Object row : (Collection<?>) v) {
                    Object inner = row instanceof DynamicObject ? ((DynamicObject) row).get("fbasedataid") : row;
                    if (same(inner, pk)) {
                        return true;
                    }
                }
            } else if (same(v, pk)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object v, Object pk) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v != null && String.valueOf(v).equals(String.valueOf(pk));
    }

    private static Set<String> metadataIds() {
        Set<String> ids = new TreeSet<>();
        try {
            Enumeration<URL> urls = BaseDataRefrenceHelper.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                File[] files = new File(url.toURI()).listFiles();
                for (File file : files == null ? new File[0] : files) {
                    if (file.getName().endsWith(".json")) {
                        ids.add(file.getName().substring(0, file.getName().length() - 5));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list metadata", e);
        }
        return ids;
    }
}
