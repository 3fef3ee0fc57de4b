/* Stand-in for the host platform (not the real one): a tracing span, which records nothing here. */
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {

    @Override
    void close();
}
