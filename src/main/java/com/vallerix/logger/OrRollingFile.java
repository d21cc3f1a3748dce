/*
 * Queues log lines from the level methods and has one background thread write them into a
 * size-bounded file, which it rotates into numbered backups. Each level method checks the level
 * against minLevel and maxLevel and passes accepted text to addMessage. addMessage appends to the
 * shared Vector and interrupts the print thread so it wakes from its long sleep. The thread drains
 * the queue into the base name plus ".log", then checks the file size and rotates if needed. close
 * sets killFlag so the thread exits after its next drain, and init starts that thread before any
 * message can be logged.
 */
package com.vallerix.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;

public class OrRollingFile implements OrLoggerInterface {
    private static String newLine = System.getProperty("line.separator");
    /**
     * Five line separators and then a banner, queued when an existing log is kept so that a new
     * run stands apart from the older text.
     */
    private static String newRunMessage = newLine + newLine + newLine + newLine + newLine + "New Run!!!";
    private int logsCount = 1;
    private long maxSize = 1000000;
    private String baseFilename;
    private String fullFilename;
    /**
     * Queue shared by the callers and the print thread; Vector's synchronized add and remove keep
     * both sides consistent, and the thread always takes from index 0, so lines keep their order.
     */
    private Vector<String> messages = new Vector<String>();
    private OrLogger.LogLevel minLevel = OrLogger.LogLevel.TRACE;
    private OrLogger.LogLevel maxLevel = OrLogger.LogLevel.FATAL;
    private Thread printThread;
    private boolean killFlag = false;

    public OrRollingFile(String filename, long maxKb, int logsC, OrLogger.LogLevel minL, OrLogger.LogLevel maxL, boolean clearFile) {
        init(filename, maxKb, logsC, minL, maxL, clearFile);
    }

    public OrRollingFile(String filename, long maxKb, int logsC, boolean clearFile) {
        init(filename, maxKb, logsC, OrLogger.LogLevel.TRACE, OrLogger.LogLevel.FATAL, clearFile);
    }

    private void init(String filename, long maxKb, int logsCount, OrLogger.LogLevel min, OrLogger.LogLevel max, boolean clearFile) {
        baseFilename = filename;
        // The limit is in bytes: a maxKb of 1000 gives 1,024,000.
        maxSize = maxKb * 1024;
        this.logsCount = logsCount;
        fullFilename = filename + ".log";
        minLevel = min;
        maxLevel = max;

        File file = new File(fullFilename);
        if (file.exists()) {
            if (clearFile) {
                // Opening a FileWriter without append truncates the file, and closing it at once
                // leaves it empty.
                try{ (new FileWriter(file)).close(); } catch (IOException e) {}
            }
            else {
                messages.add(newRunMessage);
            }
        }

        printThread = new PrintThread();
        printThread.start();
    }

    public class PrintThread extends Thread {
        public PrintThread() {}

        public void run() {
            setName("PrintThread " + baseFilename);
            while(true) {
                if (messages.size() > 0) {
                    OutputStreamWriter writer = null; FileOutputStream stream = null;
                    try {
                        // A new append-mode stream is opened for each batch and closed afterwards,
                        // so no handle is held open while the rotation step renames the file.
                        stream = new FileOutputStream(fullFilename, true);
                        writer = new OutputStreamWriter(stream, "UTF-8");
                        // Drains until the queue is empty, so messages added during the write join
                        // this batch.
                        while(messages.size() > 0) {
                            String str = messages.remove(0);
                            writer.write( str + newLine );
                        }
                    } catch (Exception e){}
                    finally {
                        try { writer.close(); } catch (Exception e) {}
                        try { stream.close(); } catch (Exception e) {}
                    }

                    try {
                        File file = new File(fullFilename);
                        long length = file.length();
                        // The size is checked only after a batch is written, so the file can pass
                        // maxSize by up to one batch before it rotates.
                        if (length > maxSize) {
                            // With logsCount 3, base-3.log is deleted, base-2 becomes base-3,
                            // base-1 becomes base-2, and base.log becomes base-1, so the next
                            // batch starts a fresh base.log.
                            file = new File(baseFilename + "-" + logsCount + ".log");
                            if (file.exists()) {
                                file.delete();
                            }
                            for (int i = logsCount - 1; i > 0; --i) { // shift older logs up by one
                                file = new File(baseFilename + "-" + i + ".log");
                                if (file.exists()) {
                                    file.renameTo(( new File(baseFilename + "-" + (i + 1) + ".log")));
                                }
                            }
                            // finally original
                            file = new File(fullFilename);
                            if (!file.exists()) {
                                // continue skips the sleep and the killFlag check and goes
                                // straight back to the queue.
                                continue;
                            }
                            file.renameTo((new File(baseFilename + "-1.log")));
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // After close, the loop ends only once the queued messages are written.
                if (killFlag) {
                    break;
                }

                // addMessage and close wake the thread early via interrupt
                try {
                    // Roughly 100 seconds of idle wait; an interrupt from addMessage or close ends
                    // it early.
                    sleep(100000);
                } catch (InterruptedException e) {}
            }
        }
    }

    @Override
    public void trace(String message) {
        // trace checks only the lower bound and fatal only the upper bound, while the other
        // methods check both, so a message is kept when minLevel <= level <= maxLevel by ordinal.
        if (minLevel.ordinal() > OrLogger.LogLevel.TRACE.ordinal()) {
            return;
        }
        addMessage(message);
    }

    @Override
    public void debug(String message) {
        if (minLevel.ordinal() > OrLogger.LogLevel.DEBUG.ordinal()) {
            return;
        }
        if (maxLevel.ordinal() < OrLogger.LogLevel.DEBUG.ordinal()) {
            return;
        }
        addMessage(message);
    }

    @Override
    public void info(String message) {
        if (minLevel.ordinal() > OrLogger.LogLevel.INFO.ordinal()) {
            return;
        }
        if (maxLevel.ordinal() < OrLogger.LogLevel.INFO.ordinal()) {
            return;
        }
        addMessage(message);
    }

    @Override
    public void warn(String message) {
        if (minLevel.ordinal() > OrLogger.LogLevel.WARN.ordinal()) {
            return;
        }
        if (maxLevel.ordinal() < OrLogger.LogLevel.WARN.ordinal()) {
            return;
        }
        addMessage(message);
    }

    @Override
    public void error(String message) {
        if (minLevel.ordinal() > OrLogger.LogLevel.ERROR.ordinal()) {
            return;
        }
        if (maxLevel.ordinal() < OrLogger.LogLevel.ERROR.ordinal()) {
            return;
        }
        addMessage(message);
    }

    @Override
    public void fatal(String message) {
        if (maxLevel.ordinal() < OrLogger.LogLevel.FATAL.ordinal()) {
            return;
        }
        addMessage(message);
    }

    @Override
    public void exception(Exception e) {
        // Exceptions are filtered as ERROR, and only their message text is queued, without the
        // stack trace.
        if (minLevel.ordinal() > OrLogger.LogLevel.ERROR.ordinal()) {
            return;
        }
        if (maxLevel.ordinal() < OrLogger.LogLevel.ERROR.ordinal()) {
            return;
        }
        addMessage(e.getMessage());
    }

    private void addMessage(String msg) {
        messages.add(msg);
        // If the thread is busy writing rather than sleeping, the interrupt status stays set and
        // its next sleep returns at once, so a new message does not wait out the full sleep.
        printThread.interrupt();
    }

    @Override
    public void close() {
        try {
            // The flag is set before the interrupt so the woken thread writes what is still
            // queued and exits.
            killFlag = true;
            printThread.interrupt();
        } catch (Exception e) {}
    }
}
