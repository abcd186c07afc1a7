// Stand-in for the host platform: opens transaction scopes on the store.
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
