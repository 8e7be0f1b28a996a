// Stand-in for the host platform's report filter values.
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public FilterInfo() {
    }

    public FilterInfo(Map<String, Object> values) {
        if (values != null) {
            this.values.putAll(values);
        }
    }

    public Object getValue(String name) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    public String getString(String name) {
        Object v = getValue(name);
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String name) {
        Object v = getValue(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v).trim());
    }

    public int getInt(String name) { return (int) getLong(name); }

    public BigDecimal getBigDecimal(String name) {
        Object v = getValue(name);
        return v == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(v));
    }

    public boolean getBoolean(String name) {
        Object v = getValue(name);
        return v instanceof Boolean ? (Boolean) v : "true".equalsIgnoreCase(String.valueOf(v)) || "1".equals(String.valueOf(v));
    }

    public Date getDate(String name) {
        Object v = getValue(name);
        return v instanceof Date ? (Date) v : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = getValue(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }
}
