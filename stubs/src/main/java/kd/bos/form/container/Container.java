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
        shown();
    }

    public void insertControls(int index, java.util.List<java.util.Map<String, Object>> items) {
        controls.addAll(Math.min(index, controls.size()), items);
        shown();
    }

    public void deleteControls(String[] keys) {
        java.util.List<String> list = java.util.Arrays.asList(keys);
        controls.removeIf(c -> list.contains(c.get("key")));
        shown();
    }

    /** The added controls are printed with the form: each key, with the font classes of the icons inside it. */
    private void shown() {
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (java.util.Map<String, Object> c : controls) {
            StringBuilder text = new StringBuilder(String.valueOf(c.get("key")));
            fonts(c, text);
            shown.add(text.toString());
        }
        ((View) getView()).setState(getKey(), "controls", shown);
    }

    @SuppressWarnings("unchecked")
    private static void fonts(java.util.Map<String, Object> control, StringBuilder text) {
        for (Object item : (java.util.List<Object>) control.getOrDefault("items", java.util.Collections.emptyList())) {
            java.util.Map<String, Object> map = (java.util.Map<String, Object>) item;
            if (map.get("fontClass") != null) {
                text.append(" (").append(map.get("fontClass")).append(')');
            }
            fonts(map, text);
        }
    }
}
