package com.vallerix.logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends every message, whatever its level, as one UDP datagram to the host and port fixed at
 * construction.
 */
public class OrNetworkLogger implements OrLoggerInterface {
    public static final int DEFAULT_TIMEOUT = 50;
    private static String newLine = System.getProperty("line.separator");

    DatagramSocket socket;
    InetAddress ipAddress;
    int port;

    public OrNetworkLogger(String host, int port) {
        try {
            socket = new DatagramSocket();
            // SO_TIMEOUT bounds only blocking receives, at 50 ms.
            socket.setSoTimeout(DEFAULT_TIMEOUT);
            ipAddress = InetAddress.getByName(host);
            this.port = port;
        } catch (Exception e) {
            OrLogger.exception(e);
        }
    }

    @Override
    public void trace(String message) { send(message); }

    @Override
    public void debug(String message) { send(message); }

    @Override
    public void info(String message) { send(message); }

    @Override
    public void warn(String message) { send(message); }

    @Override
    public void error(String message) { send(message); }

    @Override
    public void fatal(String message) { send(message); }

    /**
     * Only exceptions get a line separator appended. The level methods send the text exactly as
     * given.
     */
    @Override
    public void exception(Exception e) { send("Exception! : " + e.getMessage() + newLine); }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (Exception e) {}
    }

    /**
     * Encodes the message as UTF-8 and sends one packet per message, so datagram boundaries are
     * the only message boundaries. I/O errors are dropped, and nothing is sent when the
     * constructor could not make the socket or resolve the host.
     */
    private void send(String msg) {
        if (socket == null || ipAddress == null) {
            return;
        }
        try {
            byte[] bytes = msg.getBytes("UTF-8");
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, ipAddress, port);
            socket.send(packet);
        } catch (IOException e) {}
    }
}
