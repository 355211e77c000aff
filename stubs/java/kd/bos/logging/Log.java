// Stand-in for the platform's log.
package kd.bos.logging;

public interface Log {
    void debug(String message);

    void debug(String format, Object... args);

    void info(String message);

    void warn(String message);

    void warn(Throwable e);

    void error(String message);

    void error(Throwable e);

    void error(String message, Throwable e);

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isErrorEnabled();
}
