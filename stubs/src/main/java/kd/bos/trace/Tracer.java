/* Stand-in for the host platform (not the real one): tracing is off here. */
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String component, String operation) {
        return () -> { };
    }
}
