// Stand-in for the host platform: a node of a tree (id, text, children, opened).
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private String id;
    private String parentid;
    private String text;
    private boolean isOpened;
    private List<TreeNode> children = new ArrayList<>();

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this(id, text);
        this.parentid = parentid;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = new ArrayList<>(children);
    }

    public TreeNode(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }
}
