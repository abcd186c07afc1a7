// Stand-in for the host platform: the state of a data object: whether it was read from the database.
package kd.bos.dataentity.entity;

public class DataEntityState {

    private final boolean fromDatabase;

    public DataEntityState(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    /** Whether the entries are loaded page by page (the stand-in loads them whole). */
    public boolean isSplitPage() {
        return false;
    }
}
