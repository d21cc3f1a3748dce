package com.vallerix.logger;

/**
 * Static logging front: every message goes to the back-end set with SetLogger; with none set,
 * messages are dropped.
 */
public class OrLogger {
    public enum LogLevel { TRACE, DEBUG, INFO, WARN, ERROR, FATAL }

    private static OrLoggerInterface logger;

    public static synchronized void SetLogger(OrLoggerInterface newLogger) {
        if (logger != null && logger != newLogger)
            logger.close();
        logger = newLogger;
    }

    public static void debug(String message) {
        OrLoggerInterface l = logger;
        if (l != null) l.debug(message);
    }

    public static void error(String message) {
        OrLoggerInterface l = logger;
        if (l != null) l.error(message);
    }

    public static void exception(Exception e) {
        OrLoggerInterface l = logger;
        if (l != null) l.exception(e);
    }

    /**
     * Logs the message with the stack of the calling thread.
     */
    public static void debugWithTrace(String message) {
        OrLoggerInterface l = logger;
        if (l == null) return;
        StringBuilder sb = new StringBuilder(message);
        for (StackTraceElement e : Thread.currentThread().getStackTrace())
            sb.append("\n\tat ").append(e);
        l.debug(sb.toString());
    }
}
