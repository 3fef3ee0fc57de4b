/* Stand-in for the host platform (not the real one): one row of a query result. */
package kd.bos.algo;

public interface Row {

    /** The value of a column, by its name in any case. */
    Object get(String column);
}
