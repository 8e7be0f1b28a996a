// Stand-in for the host platform's list filter values.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() { return filters; }

    public List<Object> getFilter(String fieldName) {
        ControlFilter f = filters.get(fieldName);
        return f == null ? null : f.getValue();
    }

    public void setFilter(String fieldName, Object... values) {
        filters.put(fieldName, new ControlFilter(new ArrayList<>(Arrays.asList(values))));
    }
}
