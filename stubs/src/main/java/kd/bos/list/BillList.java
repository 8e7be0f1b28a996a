// Stand-in for the host platform's list control.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.orm.query.QFilter;
import standin.Values;
import standin.ViewQuery;

public class BillList extends Control {
    private String billFormId;
    private QFilter filter;
    private ListFilterParameter filterParameter = new ListFilterParameter();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;
    private List<DynamicObject> rows = new ArrayList<>();

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public String getEntityId() { return billFormId; }
    public QFilter getFilter() { return filter; }
    public void setFilter(QFilter filter) { this.filter = filter; }
    public void setFilterParameter(ListFilterParameter p) { this.filterParameter = p == null ? new ListFilterParameter() : p; }

    public void addSetFilterListener(SetFilterListener l) {
        addOnce(setFilterListeners, l);
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        addOnce(hyperClickListeners, l);
    }

    public ListSelectedRowCollection getSelectedRows() { return selectedRows; }
    public ListSelectedRow getCurrentSelectedRowInfo() { return currentRow; }

    public void putSelectedRows(ListSelectedRowCollection rows) {
        selectedRows = rows == null ? new ListSelectedRowCollection() : rows;
        currentRow = selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    public void putSelectedRows(Object[] pks) {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (Object pk : pks) {
            c.add(toRow(find(pk), pk));
        }
        putSelectedRows(c);
    }

    public List<DynamicObject> getRows() { return rows; }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            ListSelectedRow r = toRow(rows.get(i), rows.get(i).getPkValue());
            r.setRowKey(i);
            c.add(r);
        }
        return c;
    }

    public List<QFilter> collectFilters() {
        SetFilterEvent evt = new SetFilterEvent(this);
        evt.getQFilters().addAll(filterParameter.getAllFilters());
        if (filter != null) {
            evt.getQFilters().add(filter);
        }
        for (SetFilterListener l : new ArrayList<>(setFilterListeners)) {
            l.setFilter(evt);
        }
        List<QFilter> all = new ArrayList<>(evt.getQFilters());
        all.addAll(evt.getCustomQFilters());
        return all;
    }

    public void refresh() {
        rows = billFormId == null ? new ArrayList<DynamicObject>() : ViewQuery.load(billFormId, collectFilters());
    }

    public void refreshData() { refresh(); }

    public void hyperLinkClick(String fieldName, int row) {
        if (row >= 0 && row < rows.size()) {
            DynamicObject o = rows.get(row);
            currentRow = toRow(o, o.getPkValue());
        }
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(evt);
        }
    }

    private DynamicObject find(Object pk) {
        for (DynamicObject o : rows) {
            if (Values.eq(o.getPkValue(), pk)) {
                return o;
            }
        }
        return billFormId == null ? null : ViewQuery.find(billFormId, pk);
    }

    private static ListSelectedRow toRow(DynamicObject o, Object pk) {
        ListSelectedRow r = new ListSelectedRow(o == null ? pk : o.getPkValue());
        if (o != null) {
            r.setName(ViewQuery.text(o, "name"));
            r.setNumber(ViewQuery.text(o, "number"));
            r.setBillStatus(ViewQuery.text(o, "billstatus"));
        }
        return r;
    }
}
