package com.vallerix.orutils.ornetwork;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class OrSocketUtils {
    public static boolean isSocketConnected(Socket socket) {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Reads into buf from offset, waiting at most timeoutMs. Returns the count read, 0 on timeout
     * or when the buffer is full, and -1 when the socket is closed or fails.
     */
    public static int readFromSocket(Socket socket, byte[] buf, int offset, int timeoutMs) {
        if (!isSocketConnected(socket))
            return -1;
        if (offset >= buf.length)
            return 0;
        try {
            socket.setSoTimeout(Math.max(timeoutMs, 1));
            return socket.getInputStream().read(buf, offset, buf.length - offset);
        } catch (SocketTimeoutException e) {
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
