// Stand-in for the host platform: a panel of a form that can be collapsed.
package kd.bos.form.container;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.stub.View;

public class Container extends Control {

    public Container(String key, IFormView view) {
        super(key, view);
    }

    public void setCollapse(boolean collapse) {
        ((View) getView()).setState(getKey(), "collapse", collapse);
    }

    private final java.util.List<java.util.Map<String, Object>> controls = new java.util.ArrayList<>();

    /** The controls added at run time, as the maps their metadata gave. */
    public java.util.List<java.util.Map<String, Object>> getControls() {
        return controls;
    }

    public void addControls(java.util.List<java.util.Map<String, Object>> items) {
        controls.addAll(items);
    }

    public void insertControls(int index, java.util.List<java.util.Map<String, Object>> items) {
        controls.addAll(Math.min(index, controls.size()), items);
    }

    public void deleteControls(String[] keys) {
        java.util.List<String> list = java.util.Arrays.asList(keys);
        controls.removeIf(c -> list.contains(c.get("key")));
    }
}
