/* Stand-in for the host platform (not the real one): loggers writing to standard error. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        String name = clazz.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("[info] " + name + ": " + message);
            }

            @Override
            public void debug(String message) {
                System.err.println("[debug] " + name + ": " + message);
            }

            @Override
            public boolean isDebugEnabled() {
                // Debug is always reported as off in this stub, unlike the host's logger, whose
                // level comes from its logging configuration.
                return false;
            }

            @Override
            public void error(Throwable e) {
                System.err.println("[error] " + name + ": " + e);
            }
        };
    }
}
