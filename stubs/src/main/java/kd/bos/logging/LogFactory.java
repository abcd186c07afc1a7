// Stand-in for the host platform: makes loggers; warnings and errors go to standard error, the rest is dropped.
package kd.bos.logging;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> owner) {
        String name = owner.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
            }

            @Override
            public void warn(String message) {
                System.err.println("WARN " + name + ": " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            @Override
            public void error(String message, Throwable t) {
                System.err.println("ERROR " + name + ": " + message + " " + t);
            }

            @Override
            public void debug(String message) {
            }
        };
    }
}
