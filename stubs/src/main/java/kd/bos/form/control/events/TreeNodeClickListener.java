// Stand-in for the host platform: listens for clicks on tree nodes.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
