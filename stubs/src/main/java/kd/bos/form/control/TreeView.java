// Stand-in for the host platform: a tree; click(parent, node) clicks a node as a user would.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private String expanded;

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addOnce(listeners, listener);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void addNodes(List<TreeNode> list) {
        nodes.addAll(list);
        shown();
    }

    /** The nodes as "text(child, ...)" in order, printed with the form's states. */
    private void shown() {
        List<String> texts = new ArrayList<>();
        for (TreeNode n : nodes) {
            List<String> children = new ArrayList<>();
            n.getChildren().forEach(c -> children.add(c.getText()));
            texts.add(n.getText() + "(" + String.join(", ", children) + ")");
        }
        ((kd.bos.stub.View) getView()).setState(getKey(), "nodes", texts);
    }

    /** Puts the node in place of the node with the same id (appended when there is none). */
    public void updateNode(TreeNode node) {
        int at = 0;
        for (; at < nodes.size() && !nodes.get(at).getId().equals(node.getId()); at++) {
        }
        nodes.removeIf(n -> n.getId().equals(node.getId()));
        nodes.add(Math.min(at, nodes.size()), node);
        shown();
    }

    public void expand(String nodeId) {
        this.expanded = nodeId;
    }

    public String getExpanded() {
        return expanded;
    }

    public void click(String parentNodeId, String nodeId) {
        for (TreeNodeClickListener l : listeners) {
            l.treeNodeClick(new TreeNodeEvent(this, parentNodeId, nodeId));
        }
    }
}
