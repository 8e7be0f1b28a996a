// Stand-in for the host platform's tab control.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        addOnce(tabSelectListeners, listener);
    }

    public String getCurrentTab() { return currentTab; }

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }

    public void selectTab(String tabKey) {
        this.currentTab = tabKey;
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(evt);
        }
    }
}
