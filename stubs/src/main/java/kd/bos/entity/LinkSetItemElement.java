// Stand-in for the host platform: one entry of a bill that keeps links: the entry and its link entry.
package kd.bos.entity;

public class LinkSetItemElement {

    private final String parentEntityKey;
    private final String linkEntityKey;

    public LinkSetItemElement(String parentEntityKey, String linkEntityKey) {
        this.parentEntityKey = parentEntityKey;
        this.linkEntityKey = linkEntityKey;
    }

    public String getParentEntityKey() {
        return parentEntityKey;
    }

    public String getLinkEntityKey() {
        return linkEntityKey;
    }
}
