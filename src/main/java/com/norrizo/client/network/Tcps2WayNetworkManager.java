package com.norrizo.client.network;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.Globals;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The TCP2Way transport: a mutual-TLS socket straight to the central unit at
 * mCuAddress:mCuPort, on the unit's LAN address or on its external address.
 */
public class Tcps2WayNetworkManager extends TcpsNetworkManager
{
    public Tcps2WayNetworkManager()
    {
        super();
    }

    /**
     * Connects, then completes the handshake with the context built from the unit's
     * certificates, so a rejected certificate shows here and not on the first request. Returns
     * null when there is no context or address yet, or when the unit cannot be reached.
     */
    @Override
    protected SSLSocket createSocket() throws SSLHandshakeException, SocketTimeoutException
    {
        SSLSocketFactory factory = sslSocketFactory;
        if (factory == null || mCuAddress == null)
        {
            OrLogger.debug(moduleName + "No ssl context or address, no socket");
            return null;
        }

        SSLSocket socket = null;
        boolean connected = false;
        try
        {
            socket = (SSLSocket) factory.createSocket();
            socket.connect(new InetSocketAddress(mCuAddress, mCuPort), Globals.CONNECTION_TIMEOUT);
            connected = true;
            socket.setSoTimeout(Globals.SSL_HANDSHAKE_TIMEOUT);
            socket.startHandshake();
            socket.setSoTimeout(0);
            OrLogger.debug(moduleName + "Connected to " + mCuAddress.getHostAddress() + ":" + mCuPort);
            return socket;
        }
        catch (SSLHandshakeException e)
        {
            close(socket);
            throw e;
        }
        catch (SocketTimeoutException e)
        {
            close(socket);
            throw e;
        }
        catch (Exception e)
        {
            close(socket);
            OrLogger.exception(e);
            if (connected)
                throw handshakeFailure(e);
            return null;
        }
    }

    /**
     * A unit that refuses the device's certificate often just drops the connection, which shows
     * as a plain socket error during the handshake; it is reported as the handshake failure it
     * is.
     */
    static SSLHandshakeException handshakeFailure(Exception cause)
    {
        SSLHandshakeException failure = new SSLHandshakeException("Handshake failed: " + cause.getMessage());
        failure.initCause(cause);
        return failure;
    }

    static void close(Socket socket)
    {
        if (socket == null)
            return;
        try
        {
            socket.close();
        }
        catch (Exception e) {}
    }
}
