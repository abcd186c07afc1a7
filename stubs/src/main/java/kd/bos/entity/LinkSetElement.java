// Stand-in for the host platform: the link set of a bill: the entries that keep links to their source rows.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class LinkSetElement {

    private final List<LinkSetItemElement> items = new ArrayList<>();

    public List<LinkSetItemElement> getItems() {
        return items;
    }
}
