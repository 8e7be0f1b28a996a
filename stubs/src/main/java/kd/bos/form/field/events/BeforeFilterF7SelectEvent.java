// Stand-in for the host platform's before-F7 event of a list filter column.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final String fieldName;
    private List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() { return fieldName; }
    public List<QFilter> getCustomQFilters() { return customQFilters; }
    public void setCustomQFilters(List<QFilter> filters) { this.customQFilters = filters; }
    public void addCustomQFilter(QFilter filter) { customQFilters.add(filter); }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
