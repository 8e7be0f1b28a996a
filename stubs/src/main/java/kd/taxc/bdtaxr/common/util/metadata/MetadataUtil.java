// Small working replacement for the tax-base module's metadata helper: select lists built from the entity definitions.
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import standin.Meta;

public class MetadataUtil {
    public static String getAllFieldString(String entity) {
        return String.join(",", fields(entity, false));
    }

    public static String getAllSubFieldString(String entity) {
        return String.join(",", fields(entity, true));
    }

    private static Set<String> fields(String entity, boolean withEntries) {
        Set<String> names = new LinkedHashSet<>();
        names.add("id");
        JSONObject form = Meta.form(entity);
        if (form == null) {
            return names;
        }
        JSONObject fields = form.getJSONObject("fields");
        if (fields != null) {
            names.addAll(fields.keySet());
        }
        JSONObject entries = form.getJSONObject("entries");
        if (withEntries && entries != null) {
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                names.add(entry.getKey() + ".id");
                if (entry.getValue() instanceof Map) {
                    for (Object field : ((Map<?, ?>) entry.getValue()).keySet()) {
                        names.add(entry.getKey() + "." + field);
                    }
                }
            }
        }
        return names;
    }
}
