package com.norrizo.client.cuInterface;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.Globals;
import com.norrizo.client.network.NetworkManager;

import java.util.concurrent.Semaphore;

/**
 * Sends one command on its own thread and hands the reply to a ResponseHandler on that thread.
 * At most Globals.MAX_CONCURRENT_COMMANDS ordinary commands are on the wire at once; further ones
 * wait for a free place. Cancel commands (STOP, directed FIND) skip that limit, because they must
 * get through while a long command such as ATTC holds its place.
 */
public class CuAsyncSend extends Thread {

    /**
     * When the last command was handed to a network manager, in milliseconds since the epoch.
     */
    public static long lastCommandTime = 0;

    private static final Semaphore commandPlaces = new Semaphore(Globals.MAX_CONCURRENT_COMMANDS, true);

    /**
     * result is the reply text, an "error:" text from the transport, or null when nothing came
     * back; timeout is true exactly when result is null.
     */
    public interface ResponseHandler {
        void onReceive(String result, boolean timeout);
    }

    private final NetworkManager networkManager;
    private final String command;
    private final int timeout;
    private final boolean cancel;
    private final ResponseHandler handler;

    /**
     * A null networkManager (no connection) answers null at once.
     */
    public CuAsyncSend(NetworkManager networkManager, String command, int timeout, boolean cancel, ResponseHandler handler) {
        super("CuAsyncSend " + (command.length() > 4 ? command.substring(0, 4) : command));
        this.networkManager = networkManager;
        this.command = command;
        this.timeout = timeout;
        this.cancel = cancel;
        this.handler = handler;
    }

    @Override
    public void run() {
        String result = null;

        try {
            if (networkManager != null) {
                if (cancel) {
                    lastCommandTime = System.currentTimeMillis();
                    result = networkManager.sendCancel(command, timeout);
                } else {
                    commandPlaces.acquireUninterruptibly();
                    try {
                        waitWhileBusy();
                        lastCommandTime = System.currentTimeMillis();
                        result = networkManager.send(command, timeout);
                    } finally {
                        commandPlaces.release();
                    }
                }
            }
        } catch (Exception e) {
            // Reported like the transports report their own exceptions.
            OrLogger.exception(e);
            result = "error:" + e.getMessage();
        }

        // The TCPS reader wakes a sender by interrupting it, and a reply that comes just after the
        // wait ended leaves the flag set; it must not cut short a wait inside the handler.
        Thread.interrupted();

        try {
            handler.onReceive(result, result == null);
        } catch (Exception e) {
            // Some handlers parse the reply outside a try, so a malformed reply ends here.
            OrLogger.exception(e);
        }
    }

    /**
     * The managers that take one request at a time answer null while busy, so the command waits
     * up to Globals.MAX_BUSY_TIME for the one in progress.
     */
    private void waitWhileBusy() {
        long endTime = System.currentTimeMillis() + Globals.MAX_BUSY_TIME;
        while (networkManager.isBusy() && System.currentTimeMillis() < endTime) {
            Globals.wait(10);
        }
    }
}
