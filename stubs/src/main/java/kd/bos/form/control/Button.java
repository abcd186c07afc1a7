// Stand-in for the host platform: a button of a form.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.stub.Meta;
import kd.bos.stub.View;

public class Button extends Control {

    public Button(String key, IFormView view) {
        super(key, view);
    }

    private final java.util.List<kd.bos.form.control.events.UploadListener> uploadListeners = new java.util.ArrayList<>();

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        addOnce(uploadListeners, listener);
    }

    /** Stand-in only: the user uploads files through the button. */
    public void upload(Object... urls) {
        kd.bos.form.control.events.UploadEvent e = new kd.bos.form.control.events.UploadEvent(this, urls);
        uploadListeners.forEach(l -> l.afterUpload(e));
    }

    /** Clicks the button as the user would: a button bound to an operation of the form runs it, else its click listeners hear it. */
    public void click() {
        if (Meta.of(getView().getEntityId()).operations.containsKey(getKey())) {
            getView().invokeOperation(getKey());
        } else {
            ((View) getView()).click(getKey());
        }
    }

    public void addClickListener(ClickListener listener) {
        ((View) getView()).listenClicks((AbstractFormPlugin) listener, getKey());
    }
}
