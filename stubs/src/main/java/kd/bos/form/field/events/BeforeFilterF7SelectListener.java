// Stand-in for the host platform: hears the F7 list of a filter grid column about to open.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent e);
}
