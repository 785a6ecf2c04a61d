// Stand-in for the host's transactions over the in-memory store.
package kd.bos.db.tx;

public class TX {
    /** Joins the running transaction where there is one; the stand-in begins its own, as requiresNew does. */
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
