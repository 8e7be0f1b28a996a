// Stand-in for the host platform's list filter parameter.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();

    public ListFilterParameter() {
    }

    public QFilter getFilter() { return filter; }

    public void setFilter(QFilter f) {
        filter = f;
    }

    public List<QFilter> getQFilters() { return qFilters; }

    public List<QFilter> getAllFilters() {
        List<QFilter> all = new ArrayList<>(qFilters);
        if (filter != null) {
            all.add(filter);
        }
        return all;
    }
}
