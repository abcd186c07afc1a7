// Stand-in for the host platform: a transaction scope; the store commits each statement, so closing ends it.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    /** The scope is to be undone; the store has nothing to undo, as each statement is committed. */
    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
