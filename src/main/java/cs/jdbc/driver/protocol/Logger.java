/*
 * Declares the driver's trace log: reading and setting the trace level, checks for what a level
 * enables, and messages at debug, info, warn, error, fatal and client-error severity, each with an
 * optional Throwable.
 */
package cs.jdbc.driver.protocol;

/**
 * The trace log of the driver: the public methods of cs.jdbc.driver.ClientLogger.
 */
public interface Logger
{
    void setTraceLevel(String traceString);
    String getTraceLevel();
    boolean isEnabled(String setting);
    boolean isConnEnabled();
    boolean isInfoEnabled();
    boolean isDebugEnabled();
    void log(String message);
    void debug(Object message);
    void debug(Object message, Throwable t);
    void info(Object message);
    void info(Object message, Throwable t);
    void warn(Object message);
    void warn(Object message, Throwable t);
    void error(Object message);
    void error(Object message, Throwable t);
    void fatal(Object message);
    void fatal(Object message, Throwable t);
    void clientError(Object message);
    void clientError(Object message, Throwable t);
}
