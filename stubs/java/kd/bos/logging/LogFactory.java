// Stand-in for the platform's log factory: logs go to standard error, so that the runner's output stays JSON.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void print(String level, Object message) {
                System.err.println(level + " " + name + ": " + message);
            }

            // Debug messages are dropped here and isDebugEnabled gives false whatever the logging
            // configuration says, so code guarded by isDebugEnabled never runs under this stub,
            // unlike the platform, where the configured level decides.
            public void debug(String message) { }

            public void debug(String format, Object... args) { }

            public void info(String message) { print("INFO", message); }

            public void warn(String message) { print("WARN", message); }

            public void warn(Throwable e) { print("WARN", e); }

            public void error(String message) { print("ERROR", message); }

            public void error(Throwable e) { print("ERROR", e); }

            public void error(String message, Throwable e) { print("ERROR", message + " " + e); }

            public boolean isDebugEnabled() { return false; }

            public boolean isInfoEnabled() { return true; }

            public boolean isErrorEnabled() { return true; }
        };
    }
}
