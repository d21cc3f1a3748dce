package com.vallerix.logger;

/**
 * A log back-end: OrLogger hands every message to the one that is set.
 */
public interface OrLoggerInterface {
    void trace(String message);

    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    void fatal(String message);

    void exception(Exception e);

    void close();
}
