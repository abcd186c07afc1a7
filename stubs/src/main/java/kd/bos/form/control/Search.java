// Stand-in for the host platform: a search box; search(text) enters text as a user would.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> listeners = new ArrayList<>();
    private String searchKey = "";

    public Search(String key, IFormView view) {
        super(key, view);
    }

    public void addEnterListener(SearchEnterListener listener) {
        addOnce(listeners, listener);
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public void search(String text) {
        this.searchKey = text;
        for (SearchEnterListener l : listeners) {
            l.search(new SearchEnterEvent(this, text));
        }
    }
}
