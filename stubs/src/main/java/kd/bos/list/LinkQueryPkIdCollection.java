// Stand-in for the host platform: the primary keys a linked list query shows.
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<Object> {

    public void addLinkQueryPkId(Object pk) {
        add(pk);
    }
}
