package com.norrizo.client.network;

import android.content.Context;

import com.vallerix.logger.OrLogger;
import com.vallerix.orutils.OrStringUtils;
import com.norrizo.client.Globals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

/**
 * The TCPSwitch transport: reaches the central unit through the relay server when the unit is
 * not reachable directly. The locator service at Globals.SERVER_DOMAIN names the switch that
 * serves the unit; the switch joins this connection to the unit's own, and from then on it only
 * passes bytes. Over that connection the same mutual TLS and framing as TCP2Way run end to end
 * with the unit.
 */
public class OKServerNetworkManager extends TcpsNetworkManager
{
    final static String moduleName = "[OKServer] ";
    final static String SWITCH_ACCEPTED = "OK";

    public OKServerNetworkManager(Context context)
    {
        super();
        setContext(context);
        mCuPort = Globals.DEFAULT_TCP_SWITCH_PORT;
        mReconnectTimeout = Globals.TCP_SWITCH_RECONNECT_TIMEOUT;
    }

    /**
     * Locates the unit by its MAC, asks the switch for a connection to it and completes the TLS
     * handshake with the unit over that connection. mCuAddress and mCuPort then hold the switch.
     */
    @Override
    protected SSLSocket createSocket() throws SSLHandshakeException, SocketTimeoutException
    {
        if (sslSocketFactory == null || Globals.currentCentralUnit == null || OrStringUtils.isNullOrEmpty(Globals.currentCentralUnit.mac))
        {
            OrLogger.debug(moduleName + "No ssl context or unit, no socket");
            return null;
        }
        String mac = Globals.currentCentralUnit.mac;

        String switchAddress = locateCentralUnit(mac);
        if (switchAddress == null)
            return null;

        String host = switchAddress;
        int port = Globals.SERVER_PORT;
        Socket socket = new Socket();
        boolean joined = false;
        try
        {
            int colon = switchAddress.lastIndexOf(':');
            if (colon > 0)
            {
                host = switchAddress.substring(0, colon);
                port = Integer.parseInt(switchAddress.substring(colon + 1).trim());
            }

            socket.connect(new InetSocketAddress(host, port), Globals.CONNECTION_TIMEOUT);
            mCuAddress = socket.getInetAddress();
            mCuPort = port;

            OutputStream stream = socket.getOutputStream();
            stream.write((Globals.CREATE_CONNECTION_COMMAND + mac + "\n").getBytes(Globals.FORMAT));
            stream.flush();

            // The switch answers once the unit's side of the connection is joined.
            socket.setSoTimeout(Globals.SERVER_CONNECTION_TIMEOUT);
            String answer = readLine(socket.getInputStream());
            if (!SWITCH_ACCEPTED.equals(answer))
            {
                OrLogger.debug(moduleName + "Switch refused the connection: " + answer);
                Tcps2WayNetworkManager.close(socket);
                return null;
            }

            SSLSocket tlsSocket = (SSLSocket) sslSocketFactory.createSocket(socket, host, port, true);
            joined = true;
            tlsSocket.setSoTimeout(Globals.SSL_HANDSHAKE_TIMEOUT);
            tlsSocket.startHandshake();
            tlsSocket.setSoTimeout(0);
            OrLogger.debug(moduleName + "Connected through " + host + ":" + port);
            return tlsSocket;
        }
        catch (SSLHandshakeException e)
        {
            Tcps2WayNetworkManager.close(socket);
            throw e;
        }
        catch (SocketTimeoutException e)
        {
            Tcps2WayNetworkManager.close(socket);
            throw e;
        }
        catch (Exception e)
        {
            Tcps2WayNetworkManager.close(socket);
            OrLogger.exception(e);
            if (joined)
                throw Tcps2WayNetworkManager.handshakeFailure(e);
            return null;
        }
    }

    /**
     * Asks the locator service which switch serves the unit. The request body is
     * LOCATE_SERVICE_COMMAND followed by the MAC and a new line; the first line of the reply is
     * "host:port" (or "host", on SERVER_PORT). Returns null on any failure.
     */
    private String locateCentralUnit(String mac)
    {
        HttpURLConnection connection = null;
        try
        {
            URL url = new URL("https://" + Globals.SERVER_DOMAIN + Globals.LOCATE_SERVICE_PATH);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(Globals.DEFAULT_CONNECTION_TIMEOUT);
            connection.setReadTimeout(Globals.SERVER_COMMAND_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write((Globals.LOCATE_SERVICE_COMMAND + mac + "\n").getBytes(Globals.FORMAT));
            out.close();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                OrLogger.debug(moduleName + "Locator answered " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            String answer = readLine(in);
            in.close();
            OrLogger.debug(moduleName + "Unit " + mac + " is served by " + answer);
            return OrStringUtils.isNullOrEmpty(answer) ? null : answer;
        }
        catch (Exception e)
        {
            OrLogger.exception(e);
            return null;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Reads one line byte by byte, so nothing after it is taken from the stream. The line ends
     * are dropped; null when the stream ends before any byte.
     */
    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n' && line.size() < Globals.MAX_RECEIVE_PACKET_LENGTH)
        {
            if (b != '\r')
                line.write(b);
        }
        if (b < 0 && line.size() == 0)
            return null;
        return new String(line.toByteArray(), Globals.FORMAT).trim();
    }

    @Override
    public int getDefaultPort()
    {
        return Globals.DEFAULT_TCP_SWITCH_PORT;
    }
}
