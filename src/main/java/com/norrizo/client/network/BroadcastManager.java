package com.norrizo.client.network;

import android.content.Context;

import com.vallerix.logger.OrLogger;
import com.vallerix.orutils.OrArrayUtils;
import com.norrizo.client.Globals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Finds central units on the Wi-Fi network: one datagram to the network's broadcast address on
 * port 8872, then every reply until the timeout. The call blocks for the whole search.
 */
public class BroadcastManager
{
    final static String moduleName = "[Broadcast] ";
    private Context mContext;

    public BroadcastManager(Context context)
    {
        mContext = context;
    }

    public void setContext(Context context)
    {
        mContext = context;
    }

    /**
     * Calls listener.onReceive(sender address, reply text) for each reply, then
     * listener.onReceive(null, null) when the search has ended, also after a failure. Without a
     * Wi-Fi address nothing is sent and the search ends at once.
     */
    public void broadcast(String data, int timeout, NetworkListenerInterface listener)
    {
        InetAddress broadcastAddress = NetworkHelper.getWifiBroadcastAddress(mContext);
        DatagramSocket socket = null;
        try
        {
            if (broadcastAddress == null)
            {
                OrLogger.debug(moduleName + "No Wi-Fi address, nothing to search");
            }
            else
            {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                byte[] sendData = data.getBytes(Globals.FORMAT);
                socket.send(new DatagramPacket(sendData, sendData.length, broadcastAddress, Globals.CLIENT_NORMAL_PORT));
                OrLogger.debug(moduleName + data + " sent to " + broadcastAddress.getHostAddress());

                // Short receive slices keep the end of the search close to the timeout.
                socket.setSoTimeout(Globals.FIND_SOCKET_TIMEOUT);
                byte[] receivedData = new byte[Globals.MAX_RECEIVE_PACKET_LENGTH];
                long endTime = System.currentTimeMillis() + timeout;
                while (System.currentTimeMillis() < endTime)
                {
                    DatagramPacket inPacket = new DatagramPacket(receivedData, receivedData.length);
                    try
                    {
                        socket.receive(inPacket);
                    }
                    catch (SocketTimeoutException e)
                    {
                        continue;
                    }
                    String reply = OrArrayUtils.byteArrayToUtf8String(inPacket.getData(), inPacket.getLength());
                    listener.onReceive(inPacket.getAddress().getHostAddress(), reply);
                }
            }
        }
        catch (Exception e)
        {
            OrLogger.exception(e);
        }
        finally
        {
            if (socket != null)
                socket.close();
        }

        listener.onReceive(null, null);
    }
}
