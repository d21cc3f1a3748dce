package com.norrizo.client.network;

import android.content.Context;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.Globals;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLHandshakeException;

/**
 * Base of the transports to the central unit. A manager holds the unit's address and port and
 * sends one request text at a time, returning the reply text, null when nothing came back, or a
 * string starting with "error:".
 */
public abstract class NetworkManager
{
    final static String moduleName = "[Network] ";
    protected Protocol protocol;
    public int mCuPort;
    protected InetAddress mCuAddress = null;
    // Set while a request is in progress by the managers that handle one request at a time.
    protected volatile boolean busy = false;
    protected Context mContext = null;

    public NetworkManager()
    {
        mCuPort = getDefaultPort();
    }

    public void setContext(Context context)
    {
        mContext = context;
    }

    /**
     * Resolves the unit's address. A missing address leaves mCuAddress null, because
     * InetAddress.getByName(null) would give the loopback address.
     */
    public void setCuAddress(String cuAddress)
    {
        mCuAddress = null;
        if (cuAddress == null || cuAddress.isEmpty())
            return;

        try
        {
            mCuAddress = InetAddress.getByName(cuAddress);
        }
        catch (Exception e)
        {
            OrLogger.exception(e);
        }
    }

    public void setCuAddress(String cuAddress, int port)
    {
        mCuPort = port;
        setCuAddress(cuAddress);
    }

    public boolean isBusy()
    {
        return busy;
    }

    public abstract String send(String data, int timeout);

    /**
     * Sends a request beside the one in progress, for example STOP while ATTC waits.
     */
    public abstract String sendCancel(String data, int timeout);

    /**
     * The connectionless transports keep nothing open between requests, so there is nothing to
     * close; TcpsNetworkManager closes its socket.
     */
    public void disconnect()
    {
        OrLogger.debug(moduleName + "disconnect " + this.toString());
    }

    /**
     * The connectionless transports open what they need on each request, so there is nothing to
     * reopen; TcpsNetworkManager opens a new socket.
     */
    public void reconnect() throws SSLHandshakeException, SocketTimeoutException
    {
        OrLogger.debug(moduleName + "reconnect " + this.toString());
    }

    public int getDefaultPort()
    {
        return Globals.CLIENT_NORMAL_PORT;
    }

    /**
     * Drops the datagrams already waiting on the socket, such as a late reply to an earlier
     * request, so the next receive gets the reply to the next request.
     */
    protected void clearSocket(DatagramSocket socket)
    {
        byte[] buffer = new byte[Globals.MAX_RECEIVE_PACKET_LENGTH];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try
        {
            socket.setSoTimeout(1);
            while (true)
            {
                socket.receive(packet);
                OrLogger.debug(moduleName + "Dropped a stale datagram of " + packet.getLength() + " bytes");
            }
        }
        catch (SocketTimeoutException e)
        {
            // Nothing is left to drop.
        }
        catch (IOException e)
        {
            OrLogger.exception(e);
        }
    }
}
