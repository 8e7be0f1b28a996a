// Stand-in for the host platform's filter panel column.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {
    private String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() { return fieldName; }
    public List<Object> getDefaultValues() { return defaultValues; }
    public void setDefaultValues(List<?> values) { this.defaultValues = new ArrayList<Object>(values); }
    public void setDefaultValues(Object... values) { this.defaultValues = new ArrayList<>(Arrays.asList(values)); }
    public String getDefaultValue() { return defaultValues.isEmpty() ? null : String.valueOf(defaultValues.get(0)); }

    public void setDefaultValue(String value) {
        this.defaultValues = new ArrayList<>();
        this.defaultValues.add(value);
    }
}
