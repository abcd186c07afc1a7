// Stand-in for the host platform: the row type of an entry or sub-entry.
package kd.bos.entity;

public class EntryType extends EntityType {

    /** Stand-in only: the column that links a row to its parent (fid for an entry, fentryid for a sub-entry). */
    private final String parentColumn;

    public EntryType(String name, String table, String keyColumn, String parentColumn) {
        super(name, table, keyColumn);
        this.parentColumn = parentColumn;
    }

    public String getParentColumn() {
        return parentColumn;
    }
}
