// Stand-in for the platform's transaction handle: markRollback is accepted, and the in-memory store
// has nothing to undo.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
