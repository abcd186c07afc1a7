// Stand-in for the host platform: a tab container; activating another page tells the tab select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.stub.View;

public class Tab extends Control {

    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    /** The first page is current when the form opens. */
    public Tab(String key, IFormView view, String firstTab) {
        super(key, view);
        this.currentTab = firstTab;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        addOnce(listeners, listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Plug-in code switches the page: the client's select event comes back once the current event is done. */
    public void activeTab(String tabKey) {
        if (tabKey.equals(currentTab)) {
            return;
        }
        currentTab = tabKey;
        ((View) getView()).setState(getKey(), "current", tabKey);
        View.later(() -> selected(tabKey));
    }

    /** Stand-in only: the user clicks a page, which tells the tab select listeners at once. */
    public void select(String tabKey) {
        if (tabKey.equals(currentTab)) {
            return;
        }
        currentTab = tabKey;
        ((View) getView()).setState(getKey(), "current", tabKey);
        selected(tabKey);
    }

    private void selected(String tabKey) {
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : listeners) {
            l.tabSelected(e);
        }
    }

    private final java.util.List<java.util.Map<String, Object>> pages = new java.util.ArrayList<>();

    /** The tab pages added at run time, as the maps their metadata gave. */
    public java.util.List<java.util.Map<String, Object>> getPages() {
        return pages;
    }

    public void addControls(java.util.List<java.util.Map<String, Object>> items) {
        pages.addAll(items);
        List<String> shown = new ArrayList<>();
        pages.forEach(page -> shown.add(page.get("id") + " " + page.get("name")));
        ((View) getView()).setState(getKey(), "pages", shown);
    }
}
