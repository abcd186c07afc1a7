// Stand-in for the host platform: opens transaction scopes on the store. The outermost scope owns the transaction;
// scopes opened inside it join it, and a rollback marked in any of them undoes all of its writes.
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    public static TXHandle requiresNew(String name) {
        return TXHandle.open();
    }

    public static TXHandle requiresNew() {
        return TXHandle.open();
    }

    public static TXHandle required(String name) {
        return TXHandle.open();
    }
}
