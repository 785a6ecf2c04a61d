// Stand-in for the host's tab container: its current tab and the listeners told when the user picks one.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public Tab(String key, IFormView view) {
        super(key, view);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** A plug-in switches the tab; no selection event follows. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
    }

    /** A plug-in activates a tab: the client shows it and reports the selection back. */
    public void activeTab(String tabKey) {
        fireTabSelected(tabKey);
    }

    /** The user picks a tab. */
    public void fireTabSelected(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        new ArrayList<>(listeners).forEach(l -> l.tabSelected(e));
    }
}
