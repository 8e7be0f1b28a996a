// Stand-in for the host platform's form control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() { return key; }
    public IFormView getView() { return view; }

    public void setView(IFormView view, String key) {
        this.view = view;
        this.key = key;
    }

    /** Adds the item unless the list already holds it (listeners are registered once). */
    protected static <T> void addOnce(List<T> list, T item) {
        if (!list.contains(item)) {
            list.add(item);
        }
    }

    public void addClickListener(ClickListener listener) {
        addOnce(clickListeners, listener);
    }

    public boolean click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        EventObject evt = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(evt);
        }
        return true;
    }

    public void setVisible(boolean visible) {
        if (view != null) {
            view.setVisible(visible, key);
        }
    }
}
