// Stand-in for the host platform: one row selected in a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    private long mainOrgId;

    /** Stand-in only: a row of a list whose main org is given. */
    public ListSelectedRow(Object primaryKeyValue, long mainOrgId) {
        this(primaryKeyValue);
        this.mainOrgId = mainOrgId;
    }

    public long getMainOrgId() {
        return mainOrgId;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    private Object entryPrimaryKeyValue;

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }
}
