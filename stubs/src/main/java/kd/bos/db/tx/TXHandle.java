// Stand-in for the host platform: a transaction scope on the store's connection; closing the outermost one commits,
// or rolls back when any scope marked a rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.KDException;
import kd.bos.stub.Store;

public class TXHandle implements AutoCloseable {

    private static int depth;
    private static boolean rollback;

    private TXHandle() {
    }

    static synchronized TXHandle open() {
        try {
            // Only the outermost open starts a transaction, and later opens join it even for
            // requiresNew, which on the platform starts a separate transaction.
            if (depth++ == 0) {
                rollback = false;
                Store.conn().setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new KDException("Cannot begin a transaction: " + e.getMessage());
        }
        return new TXHandle();
    }

    public synchronized void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        synchronized (TXHandle.class) {
            if (--depth > 0) {
                return;
            }
            try {
                Connection c = Store.conn();
                if (rollback) {
                    c.rollback();
                } else {
                    c.commit();
                }
                c.setAutoCommit(true);
            } catch (SQLException e) {
                throw new KDException("Cannot end a transaction: " + e.getMessage());
            }
        }
    }
}
