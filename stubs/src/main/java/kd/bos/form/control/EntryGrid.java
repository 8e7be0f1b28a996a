// Stand-in for the host platform's entry grid control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PackageDataListener;

public class EntryGrid extends Control {
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    protected final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    protected final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    protected int[] selectRows = new int[0];
    protected int focusRow = -1;

    public void addRowClickListener(RowClickEventListener l) {
        addOnce(rowClickListeners, l);
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        addOnce(hyperClickListeners, l);
    }

    /**
     * Registers nothing in this stub, so no package-data event ever reaches the listener; the
     * platform's grid calls such listeners while packing row data for the client.
     */
    public void addPackageDataListener(PackageDataListener l) {
    }

    public void addSelectRowsListener(SelectRowsEventListener l) {
        addOnce(selectRowsListeners, l);
    }


    public int[] getSelectRows() { return selectRows.clone(); }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    public void selectRows(int[] rows, int focus) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
        this.focusRow = focus;
    }

    public void clearEntryState() {
        selectRows = new int[0];
        focusRow = -1;
    }

    public EntryState getEntryState() { return new EntryState(focusRow); }
    /**
     * Ignored in this stub; the platform's grid switches to the given page.
     */
    public void setPageIndex(int pageIndex) { }

    public DynamicObjectCollection getEntryData() {
        return view == null ? null : view.getModel().getEntryEntity(key);
    }

    /** Selects the one row and makes it the model's current row of this entry. */
    protected void selectCurrentRow(int row) {
        selectRows(row);
        if (view != null && row >= 0) {
            view.getModel().setEntryCurrentRowIndex(key, row);
        }
    }

    public void entryRowClick(int row) {
        selectCurrentRow(row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(evt);
        }
    }

    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(evt);
        }
    }

    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        int[] rows = new int[newRows == null ? 0 : newRows.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = newRows.get(i);
        }
        selectRows(rows, rows.length > 0 ? rows[0] : -1);
        if (view != null && rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
        SelectRowsEvent evt = new SelectRowsEvent(this, newRows, oldRows);
        for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
            l.selectRowsChange(evt);
        }
    }

    @Override
    public String toString() {
        return key + Arrays.toString(selectRows);
    }
}
