// Stand-in for the host platform: listens to clicks on the rows of an entry grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
