// Stand-in for the host platform: makes loggers; warnings and errors go to standard error, the rest is dropped.
package kd.bos.logging;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> owner) {
        String name = owner.getSimpleName();
        return new Log() {
            // Info messages, and debug messages further down, are dropped in this stub, unlike the
            // platform's logger, which records them when its configured level allows.
            @Override
            public void info(String message) {
            }

            @Override
            public void info(String format, Object... args) {
            }

            @Override
            public void error(Throwable t) {
                System.err.println("ERROR " + name + ": " + t);
            }

            @Override
            public void error(String format, Object... args) {
                String text = format;
                for (Object arg : args) {
                    text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                System.err.println("ERROR " + name + ": " + text);
            }

            @Override
            public void warn(String message) {
                System.err.println("WARN " + name + ": " + message);
            }

            @Override
            public void warn(String format, Object... args) {
                // Here the arguments are appended as a list after the unfilled format, unlike the
                // error overload above, which puts each argument into the next {} placeholder.
                System.err.println("WARN " + name + ": " + format + " " + java.util.Arrays.toString(args));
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
