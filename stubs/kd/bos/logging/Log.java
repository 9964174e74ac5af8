// Stand-in for the platform's logger interface: messages use "{}" placeholders.
package kd.bos.logging;

public interface Log {

    void debug(String format, Object... args);

    void info(String message);

    void info(String format, Object... args);

    void info(String message, Throwable t);

    void warn(String message);

    void warn(String format, Object... args);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String format, Object... args);

    void error(String message, Throwable t);

    void error(Throwable t);

    boolean isInfoEnabled();

    boolean isWarnEnabled();
}
