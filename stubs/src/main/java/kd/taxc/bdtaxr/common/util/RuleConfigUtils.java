// Small working replacement for the tax-base module's data-source field roles (e.g. which field holds the org).
package kd.taxc.bdtaxr.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class RuleConfigUtils {
    private static final String DATASOURCE_ENTITY = "tctb_custom_datasource";
    private static final String[] ROLES = {"orgstate", "datestate"};

    // Role -> field name, read from the data-source record's role fields, e.g. orgstate = "org" or "parent.taxorg".
    public static Map<String, String> get(Long dataSourceTableId) {
        Map<String, String> map = new HashMap<>(4);
        DynamicObject table = dataSourceTableId == null ? null : Store.find(DATASOURCE_ENTITY, dataSourceTableId);
        if (table != null) {
            for (String role : ROLES) {
                String field = table.containsProperty(role) ? table.getString(role) : null;
                if (field != null && !field.trim().isEmpty()) {
                    map.put(role, field.trim());
                }
            }
        }
        return map;
    }
}
