// Stand-in for the host platform: the design of one control of a form.
package kd.bos.metadata.form;

public class ControlAp<T> {

    private final String key;

    public ControlAp(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
