/*
 * Stand-in for the host platform (not the real one): SQL on an in-memory H2 database whose tables come
 * from the schema script schema.sql on the class path. Statements run in the open transaction (TX), or
 * else each on a connection of its own that commits at once.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.host.DataStore;

public class DB {

    private static final String URL = "jdbc:h2:mem:host";
    /** Held open so that the in-memory database lives until reset(). */
    private static Connection keeper;

    /** A new connection; the first one creates the database from the schema script. */
    public static synchronized Connection open(boolean autoCommit) {
        try {
            if (keeper == null) {
                keeper = DriverManager.getConnection(URL);
                try (Statement st = keeper.createStatement()) {
                    st.execute("runscript from 'classpath:/schema.sql'");
                }
            }
            Connection c = DriverManager.getConnection(URL);
            c.setAutoCommit(autoCommit);
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes the last connection, which drops the database: the next statement finds it empty again. */
    public static synchronized void reset() {
        if (keeper != null) {
            try {
                keeper.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            keeper = null;
        }
    }

    /** New ids come from the host's id counter. */
    public static long genLongId(String table) {
        return DataStore.newId();
    }

    public static String genStringId(String table) {
        return String.valueOf(DataStore.newId());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        Connection tx = TX.currentConnection();
        Connection c = tx != null ? tx : open(true);
        List<Row> rows = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql.getSql())) {
            bind(ps, sql.getParams());
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        values.put(md.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(values::get);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(route + ": " + sql.getSql(), e);
        } finally {
            closeOwn(c, tx);
        }
        return new DataSet() {
            @Override
            public Iterator<Row> iterator() {
                return rows.iterator();
            }

            @Override
            public void close() {
                rows.clear();
            }
        };
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Connection tx = TX.currentConnection();
        Connection c = tx != null ? tx : open(true);
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (Object[] p : params) {
                bind(ps, p);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(route + ": " + sql, e);
        } finally {
            closeOwn(c, tx);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    /** Closes a statement's own connection; the transaction's stays open until the transaction ends. */
    private static void closeOwn(Connection c, Connection tx) {
        if (c != tx) {
            try {
                c.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
