// Stand-in for the host platform: the link entry (<entry>_lk) under a bill entry that records the source rows it came from.
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    public LinkEntryType(String name, String table, String keyColumn, String parentColumn) {
        super(name, table, keyColumn, parentColumn);
    }
}
