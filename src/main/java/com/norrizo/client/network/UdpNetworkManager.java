/*
 * Sends a UTF-8 text request to the central unit as one datagram and returns the text of the
 * single reply datagram. send reuses one socket on Globals.CLIENT_NORMAL_PORT and turns away
 * callers with null while the busy flag is set; sendCancel opens a fresh socket for each call on
 * Globals.CLIENT_CANCEL_PORT, so a cancel can go out while a send is in progress.
 */
package com.norrizo.client.network;

import android.content.Context;
import android.util.Log;

import com.vallerix.logger.OrLogger;
import com.vallerix.orutils.OrArrayUtils;
import com.norrizo.client.Globals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

public class UdpNetworkManager extends NetworkManager
{
	private DatagramSocket sendReceiveSocket;

    public UdpNetworkManager(Context context)
    {
        super();
        this.protocol = Protocol.UDP;

        try
        {
            // On failure the field stays null and send creates the socket on first use.
            sendReceiveSocket = new DatagramSocket();
        }
        catch (Exception e)
        {
            OrLogger.exception(e);
        }
    }

	@Override
	public String send(String data, int timeout) 
	{
        // Used only as a label in the timeout log; data shorter than four characters throws here,
        // before any send.
        String command = data.substring(0, 4);
		if (busy)
			return null;

		// busy is set and cleared only inside this lock, and the finally block clears it even on
		// the early return below.
		synchronized (this)
        {
            busy = true;
            DatagramPacket outPacket, inPacket;
            byte[] receivedData = new byte[Globals.MAX_RECEIVE_PACKET_LENGTH];
            String ret = null;
            try
            {
                if (sendReceiveSocket == null)
                    sendReceiveSocket = new DatagramSocket();
                else
                    clearSocket(sendReceiveSocket);

                // The timeout bounds only the receive; it surfaces as SocketTimeoutException and
                // becomes "error:timeout".
                sendReceiveSocket.setSoTimeout(timeout);
                sendReceiveSocket.setBroadcast(false);
                byte[] sendData = data.getBytes("UTF-8");
                outPacket = new DatagramPacket(sendData, sendData.length, mCuAddress, Globals.CLIENT_NORMAL_PORT);
                sendReceiveSocket.send(outPacket);
                // A reply longer than MAX_RECEIVE_PACKET_LENGTH is cut to the buffer size, since
                // DatagramSocket discards the rest of the datagram.
                inPacket = new DatagramPacket(receivedData, receivedData.length);
                sendReceiveSocket.receive(inPacket);
                ret = OrArrayUtils.byteArrayToUtf8String(inPacket.getData(), inPacket.getLength());
            }
            catch (SocketTimeoutException e)
            {
                ret = "error:timeout";
                Log.d("comm", command + " Send timeout");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return "error:exception";
            }
            finally
            {
                busy = false;
            }
            return ret;
        }
	}

    @Override
    public String sendCancel(String data, int timeout)
    {
        DatagramPacket outPacket, inPacket;
        byte[] receivedData = new byte[Globals.MAX_RECEIVE_PACKET_LENGTH];
        String ret = null;
        try
        {
            DatagramSocket socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            socket.setBroadcast(false);
            byte[] sendData = data.getBytes("UTF-8");
            outPacket = new DatagramPacket(sendData, sendData.length, mCuAddress, Globals.CLIENT_CANCEL_PORT);
            socket.send(outPacket);
            inPacket = new DatagramPacket(receivedData, receivedData.length);
            socket.receive(inPacket);
            ret = OrArrayUtils.byteArrayToUtf8String(inPacket.getData(), inPacket.getLength());
        }
        catch (Exception e)
        {
            // Any failure, including a timeout, is only logged, so the caller gets null.
            OrLogger.exception(e);
        }

        return ret;
    }

}
