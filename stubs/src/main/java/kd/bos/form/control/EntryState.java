// Stand-in for the host platform: the state of an entry grid: the field of the focused cell.
package kd.bos.form.control;

public class EntryState extends AbstractGrid.GridState {
}
