// Stand-in for the host platform: listens to clicks on a button or field.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    void click(EventObject e);
}
