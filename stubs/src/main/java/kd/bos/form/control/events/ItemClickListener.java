// Stand-in for the host platform: listens to clicks on toolbar items.
package kd.bos.form.control.events;

public interface ItemClickListener {

    void itemClick(ItemClickEvent e);
}
