// Stand-in for the host platform: a transaction scope; the store commits each statement, so closing ends it.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
