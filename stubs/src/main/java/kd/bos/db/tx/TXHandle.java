// Stand-in for the host platform's transaction handle (the store has no transactions).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() { rollback = true; }

    /**
     * Ignores markRollback; the platform's handle ends its transaction on close.
     */
    @Override
    public void close() {
    }
}
