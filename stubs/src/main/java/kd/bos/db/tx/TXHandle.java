/* Stand-in for the host platform (not the real one): an open transaction, committed on close. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

    private final Connection connection;
    private final TXHandle outer;

    TXHandle(Connection connection, TXHandle outer) {
        this.connection = connection;
        this.outer = outer;
    }

    Connection getConnection() {
        return connection;
    }

    @Override
    public void close() {
        try {
            connection.commit();
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            TX.end(outer);
        }
    }
}
