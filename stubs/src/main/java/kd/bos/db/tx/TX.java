/* Stand-in for the host platform (not the real one): transactions on the stand-in's H2 database. */
package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.db.DB;

public class TX {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    /** An independent transaction on a connection of its own; the statements run in it are committed when it is closed. */
    public static TXHandle requiresNew() {
        TXHandle tx = new TXHandle(DB.open(false), CURRENT.get());
        CURRENT.set(tx);
        return tx;
    }

    /** The connection of the innermost open transaction, or null outside any. */
    public static Connection currentConnection() {
        TXHandle tx = CURRENT.get();
        return tx == null ? null : tx.getConnection();
    }

    static void end(TXHandle outer) {
        CURRENT.set(outer);
    }
}
