/* Stand-in for the host platform (not the real one): the rows a query returned. */
package kd.bos.algo;

public interface DataSet extends Iterable<Row> {

    void close();
}
