// Small working replacement for the tax-base module's saved-condition to QFilter conversion.
package kd.taxc.bdtaxr.common.util;

import java.util.Collection;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

public class FilterBuilderUtils {
    // Condition JSON: {"filterRow":[{"fieldName":"entryentity.amount","compareType":">=","value":100,"logic":"and"}, ...]}
    // (a bare array of rows is read too). Rows join in order by their "logic" (and/or); no rows gives a filter matching all.
    public static QFilter buildFilter(String conditionJson, String entityName) {
        JSONArray rows = null;
        if (conditionJson != null && !conditionJson.trim().isEmpty()) {
            Object parsed = JSON.parse(conditionJson);
            rows = parsed instanceof JSONArray ? (JSONArray) parsed
                    : parsed instanceof JSONObject ? ((JSONObject) parsed).getJSONArray("filterRow") : null;
        }
        QFilter result = null;
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                String field = row.getString("fieldName");
                if (field == null || field.isEmpty()) {
                    continue;
                }
                String cp = row.getString("compareType");
                Object value = row.get("value");
                if (value instanceof Collection && !(cp != null && cp.toLowerCase().contains("in"))) {
                    Collection<?> c = (Collection<?>) value;
                    value = c.isEmpty() ? null : c.iterator().next();
                }
                QFilter f = new QFilter(field, cp == null || cp.isEmpty() ? "=" : cp, value);
                if (result == null) {
                    result = f;
                } else if ("or".equalsIgnoreCase(row.getString("logic"))) {
                    result.or(f);
                } else {
                    result.and(f);
                }
            }
        }
        return result != null ? result : new QFilter("id", "is not null", null);
    }
}
