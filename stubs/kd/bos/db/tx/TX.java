// Stand-in for the platform's transaction entry: there is no database here, so a transaction is a
// handle that records whether it was marked for rollback.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }
}
