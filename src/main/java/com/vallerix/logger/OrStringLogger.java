/*
 * Collects every message into one in-memory string, each followed by the platform line separator,
 * with no level filtering; getCurrentLog returns what has built up and starts an empty buffer.
 */
package com.vallerix.logger;

public class OrStringLogger implements OrLoggerInterface {
    private static String newLine = System.getProperty("line.separator");
    private String logString = new String();

    /**
     * Returns the text and resets it, so each call gives only what was logged since the previous
     * call.
     */
    public String getCurrentLog() {
        String log = logString;
        logString = new String();
        return log;
    }

    @Override
    public void trace(String message) {
        logString += message + newLine;
    }

    @Override
    public void debug(String message) {
        logString += message + newLine;
    }

    @Override
    public void info(String message) {
        logString += message + newLine;
    }

    @Override
    public void warn(String message) {
        logString += message + newLine;
    }

    @Override
    public void error(String message) {
        logString += message + newLine;
    }

    @Override
    public void fatal(String message) {
        logString += message + newLine;
    }

    @Override
    public void exception(Exception e) {
        logString += "Exception! : " + e.getMessage() + newLine;
    }

    @Override
    public void close() {
        logString = null;
    }
}
