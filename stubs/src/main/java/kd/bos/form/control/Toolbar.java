// Stand-in for the host platform: a toolbar; its item clicks reach the item click listeners.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.stub.View;

public class Toolbar extends Control {

    public Toolbar(String key, IFormView view) {
        super(key, view);
    }

    public void addItemClickListener(ItemClickListener listener) {
        ((View) getView()).listenItems((AbstractFormPlugin) listener, getKey());
    }
}
