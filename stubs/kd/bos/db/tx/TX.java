// Stand-in for the platform's transaction entry: there is no database here, so a transaction is a
// handle that records whether it was marked for rollback and closed. The last handle given out can
// be read (for tests).
package kd.bos.db.tx;

public class TX {

    private static volatile TXHandle lastHandle;

    public static TXHandle required() {
        TXHandle handle = new TXHandle();
        lastHandle = handle;
        return handle;
    }

    public static TXHandle getLastHandle() {
        return lastHandle;
    }
}
