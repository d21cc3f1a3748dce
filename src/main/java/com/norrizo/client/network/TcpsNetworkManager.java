/*
 * Sends UTF-8 text requests to the central unit over a mutually authenticated TLS socket and
 * returns the text of the matching response. setSSLContext builds the socket factory from the
 * base64 certificates and device key held in Globals.currentCentralUnit. send decides whether the
 * shared socket must be reconnected, then internalSend frames the request with a message id and a
 * length prefix. On the shared socket a ReaderThread reads every incoming frame and hands each
 * response to the sender registered under its id, while sendCancel uses a socket of its own that
 * internalSend reads directly. reconnectEndTime, errorCount and disableReconnect are shared by
 * send, reconnect and the reader.
 */
package com.norrizo.client.network;

import android.util.Log;

import com.vallerix.logger.OrLogger;
import com.vallerix.orutils.OrArrayUtils;
import com.vallerix.orutils.OrBase64;
import com.vallerix.orutils.ornetwork.OrMessageWrapper;
import com.vallerix.orutils.ornetwork.OrPrefixLengthEncapsulation;
import com.vallerix.orutils.ornetwork.OrSocketUtils;
import com.norrizo.client.Globals;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class TcpsNetworkManager extends NetworkManager
{
    final static String moduleName = "[Tcps] ";
    final String keyStoreFormat = "BKS";
    char[] clientsPass = "CLIENT_KEY_PASSWORD".toCharArray();
    /**
     * The shared connection that send uses; reconnect replaces it and closeConnection nulls it.
     */
    SSLSocket sslSocket = null;
    /**
     * Length in milliseconds of the window in which other senders wait while one thread
     * reconnects.
     */
    protected long mReconnectTimeout;
    /**
     * 0 means no reconnect is in progress; otherwise the time until which other senders wait,
     * cleared again in reconnect's finally block.
     */
    long reconnectEndTime;
    SSLSocketFactory sslSocketFactory;
    Vector<byte[]> rawMessages = new Vector<byte[]>();
    /**
     * Used only by the direct-read path of internalSend (cancel sockets); readBufferOffset keeps
     * the bytes of a partial frame between reads.
     */
    byte[] readBuffer = new byte[Globals.MAX_RECEIVE_PACKET_LENGTH];
    int readBufferOffset = 0;
    /**
     * Starts at 1 and only grows through nextMessageId, so concurrent requests carry distinct ids.
     */
    int messageId = 1;
    long lastMessageTime = 0;
    ReaderThread reader = null;
    /**
     * Count of consecutive null results from send; once it reaches
     * Globals.TCPS_ERRORS_COUNT_FOR_RECONNECT the next send forces a reconnect.
     */
    int errorCount = 0;
    /**
     * Set by disconnect so that reconnect returns early instead of opening a new socket.
     */
    boolean disableReconnect;

    public TcpsNetworkManager() {
        super();
        mReconnectTimeout = 10000;
        reconnectEndTime = 0;
        disableReconnect = false;
        this.protocol = Protocol.TCPS;
    }

    @Override
    public void setCuAddress(String cuAddress, int port)
    {
        // The port is stored before delegating, so the SSL context is rebuilt with both values
        // already in place.
        this.mCuPort = port;
        setCuAddress(cuAddress);
    }

    @Override
    public void setCuAddress(String pCuAddress)
    {
        super.setCuAddress(pCuAddress);
        try
        {
            // Every address change rebuilds the socket factory from the current central unit's
            // credentials.
            setSSLContext();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            OrLogger.exception(e);
        }
    }

    public static X509Certificate generateCertificateFromDER(byte[] certBytes) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(certBytes));
    }

    /**
     * Expects an unencrypted PKCS#8 DER RSA key; another key type fails in generatePrivate, and a
     * non-RSA key object fails the cast.
     */
    public static RSAPrivateKey generatePrivateKeyFromDER(byte[] keyBytes) throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory factory = KeyFactory.getInstance("RSA");

        return (RSAPrivateKey)factory.generatePrivate(spec);
    }

    public void setSSLContext() {
        try {
            byte[] cuCertBytes = OrBase64.decode(Globals.currentCentralUnit.cuCertificate);
            byte[] deviceCertBytes = OrBase64.decode(Globals.currentCentralUnit.deviceCertificate);
            byte[] deviceKeyBytes = OrBase64.decode(Globals.currentCentralUnit.devicePrivateKey);
            X509Certificate cuCert = generateCertificateFromDER(cuCertBytes);
            X509Certificate deviceCert = generateCertificateFromDER(deviceCertBytes);
            RSAPrivateKey deviceKey = generatePrivateKeyFromDER(deviceKeyBytes);

            // The client key store holds the device key with a one-certificate chain, which the
            // key manager presents when the server asks for a client certificate.
            KeyStore clientKeyStore = KeyStore.getInstance(keyStoreFormat);
            clientKeyStore.load(null, null);
            clientKeyStore.setCertificateEntry("client-cert", deviceCert);
            Certificate[] certificateChain = new Certificate[1];
            certificateChain[0] = deviceCert;
            clientKeyStore.setKeyEntry("client-key", deviceKey, clientsPass, certificateChain);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(clientKeyStore, clientsPass);
            KeyManager[] kms = kmf.getKeyManagers();

            // The trust store holds only the central unit certificate, so the handshake accepts
            // only servers whose chain leads to that certificate.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            trustStore.setCertificateEntry("caRoot", cuCert);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(kms, tmf.getTrustManagers(), new SecureRandom());

            // Once the new context is built, the old socket is closed so that the next send finds
            // it disconnected and reconnects through the new factory; a failure earlier in this
            // method leaves the socket and factory as they were.
            if (sslSocket != null) {
                try
                {
                    sslSocket.close();
                }
                catch (Exception e)
                {
                    Log.e("Network", e.getStackTrace().toString());
                }
            }
            sslSocketFactory = context.getSocketFactory();
            OrLogger.debugWithTrace(moduleName + "Finished setting the ssl context");
        } catch (Exception exception) {
            OrLogger.exception(exception);
        }
    }

    @Override
    public String send(String data, int timeout)
    {
        long startTime;
        boolean needToReconnect = false;
        synchronized (this)
        {
            startTime = System.currentTimeMillis();
            // && binds tighter than ||, so the idle check applies only when lastMessageTime is
            // nonzero; all reconnect reasons are also gated on no reconnect window being open.
            if (reconnectEndTime < startTime && (!OrSocketUtils.isSocketConnected(sslSocket) || lastMessageTime != 0 && (startTime - lastMessageTime) > Globals.TCPS_MAX_IDLE_TIME || errorCount >= Globals.TCPS_ERRORS_COUNT_FOR_RECONNECT))
            {
                // Opens the reconnect window inside the lock so that only one thread claims it:
                // with a timeout of 10000 and startTime 5000, a thread arriving at 6000 sees 15000
                // > 6000 and polls every 10 ms until reconnect resets the field to 0 or the clock
                // passes 15000.
                reconnectEndTime = startTime + mReconnectTimeout;
                needToReconnect = true;
                errorCount = 0;
            }
        }

        /* If another thread is already reconnecting, wait until its reconnect window has ended. */
        if (!needToReconnect && reconnectEndTime > startTime)
        {
            OrLogger.debug(moduleName + "Waiting for connection...");
            while (reconnectEndTime > System.currentTimeMillis())
                Globals.wait(10);
        }

        try
        {
            if (needToReconnect)
                reconnect();

            // A failed or skipped reconnect leaves no socket, and the caller then gets null, which
            // counts as an error.
            if (sslSocket == null)
                return null;
        }
        catch (SSLHandshakeException ex)
        {
            OrLogger.exception(ex);
            return "error:SSLHandshakeException";
        }
        catch (Exception e)
        {
            OrLogger.exception(e);
        }

        // Only null counts as a failure; an "error:" string resets errorCount like a real response
        // does.
        String ret = internalSend(sslSocket, data, timeout);
        if (ret == null)
        {
            errorCount += 1;
        }
        else
        {
            errorCount = 0;
        }

        return ret;
    }

    /**
     * Returns the response text, null on no socket, timeout or disconnect, or an "error:" string
     * when an exception is caught.
     */
    private String internalSend(Socket socket, String data, int timeout)
    {
        if (socket == null)
            return null;

        try
        {
            String ret = null;
            long start = System.currentTimeMillis();
            long endTime = timeout + start;
            byte[] msg = data.getBytes("UTF-8");
            // The wrapper gets a fresh id, and only a Response carrying that same id is accepted
            // as the answer.
            OrMessageWrapper wrapper = new OrMessageWrapper(OrMessageWrapper.MessageType.Request, (byte)0, nextMessageId(), msg, msg.length);
            byte[] wrapped = wrapper.toByteArray();
            // The length prefix lets the receiver split the byte stream back into whole frames
            // through packetsToMessages.
            byte[] output = OrPrefixLengthEncapsulation.encapsulate(wrapped, 0, wrapped.length);

            OrMessageWrapper received = null;
            int id = wrapper.id;
            // The reader fills waiting.response and interrupts this thread when the response with
            // this id arrives.
            WaitingThreadHolder waiting = new WaitingThreadHolder(Thread.currentThread());
            ReaderThread currentReader = null;
            // Only the shared socket has a ReaderThread; any other socket, such as a cancel
            // socket, is read inline below.
            if (socket == sslSocket)
            {
                if (reader == null || reader.isKilled())
                    reader = new ReaderThread(this);

                // Registered before the request is written, so a fast response finds its sender.
                currentReader = reader;
                currentReader.addWaitingThread(id, waiting);
            }

            OutputStream stream = socket.getOutputStream();
            stream.write(output);
            stream.flush();
            OrLogger.debug(moduleName + "Message id:" + wrapper.id + ", Data: " + data + " sent...");

            if (currentReader != null)
            {
                // Sleeps for up to the timeout; whatever the reader stored before the wake-up is
                // taken, and null means no response. The id is then unregistered so a late reply
                // is only logged.
                Globals.wait(timeout);
                received = waiting.response;
                currentReader.removeWaitingThread(id);
            }
            else
            {
                received = null;
                while (System.currentTimeMillis() < endTime)
                {
                    // Each read gets at least 10 ms even when the deadline has nearly passed.
                    long remaining = Math.max(endTime - System.currentTimeMillis(), 10);
                    int numRead = OrSocketUtils.readFromSocket(socket, readBuffer, readBufferOffset, (int)remaining);
                    // Closed before the response; adding -1 to the offset would break later reads.
                    if (numRead < 0)
                        return null;
                    if (numRead == 0)
                    {
                        if (!socket.isConnected())
                        {
                            OrLogger.debug(moduleName + "Current socket disconnected! Operation failed!");
                            return null;
                        }
                        else
                            continue;
                    }

                    readBufferOffset += numRead;
                    // Moves each complete frame into rawMessages and returns the number of
                    // leftover bytes of an unfinished frame, which stay at the start of
                    // readBuffer.
                    readBufferOffset = OrPrefixLengthEncapsulation.packetsToMessages(rawMessages, readBuffer, readBufferOffset);
                    while (rawMessages.isEmpty() == false)
                    {
                        byte[] mess = rawMessages.remove(0);
                        OrMessageWrapper wrap = OrMessageWrapper.fromByteArray(mess, 0, mess.length);
                        // Frames of other types or ids are dropped; if several match, the last one
                        // wins.
                        if (wrap.messageType == OrMessageWrapper.MessageType.Response && wrap.id == wrapper.id)
                            received = wrap;
                    }

                    if (received != null)
                        break;
                }
            }

            if (received == null)
                return null;

            // Handle compression
            decompress(received);
            ret = OrArrayUtils.byteArrayToUtf8String(received.data, received.len);
            float responseTime = (System.currentTimeMillis() - start) / 1000.0f;
            OrLogger.debug(moduleName + "Response time: " + responseTime + " Response Data: " +  ret);
            return ret;
        }
        catch (SSLHandshakeException ex)
        {
            // This handler must come before the SSLException one because SSLHandshakeException is
            // a subclass of it; in the other order the compiler would reject the code.
            OrLogger.exception(ex);
            return "error:SSLHandshakeException";
        }
        catch (SSLException e)
        {
            OrLogger.exception(e);
            try
            {
                // Only the shared socket is replaced, its reader stopped and the old one closed
                // first; a failed cancel socket leaves it as it is.
                if (socket == sslSocket)
                    reconnect();
            }
            catch (SSLHandshakeException h)
            {
                OrLogger.exception(h);
                return "error:SSLHandshakeException";
            }
            catch (SocketTimeoutException h)
            {
                OrLogger.exception(h);
                return "error:SocketTimeoutException";
            }
            return "error:" + e.getMessage();
        }
        catch (Exception e)
        {
            // Any other failure, such as an IO error on write, is reported as "error:" plus the
            // message, which resets errorCount in send.
            OrLogger.exception(e);
            return "error:" + e.getMessage();
        }
    }

    /**
     * Synchronized so that concurrent senders never draw the same id.
     */
    private synchronized int nextMessageId()
    {
        return messageId++;
    }

    @Override
    public String sendCancel(String data, int timeout)
    {
        // Each cancel opens its own socket, so it does not queue behind a request on the shared
        // socket or its reader; if creation throws, internalSend gets null and returns null.
        Socket cancelSocket = null;
        try
        {
            cancelSocket = createSocket();
        }
        catch (Exception e)
        {
            OrLogger.exception(e);
        }

        return internalSend(cancelSocket, data, timeout);
    }

    @Override
    public void disconnect()
    {
        SSLSocket currentSocket = sslSocket;
        OrLogger.debug(moduleName + "[restartApp] disconnecting " + (currentSocket != null ? currentSocket.getLocalPort() : "") + ", " + this.toString());
        // While this flag is set, reconnect returns before clearing it, so no new socket is
        // opened.
        disableReconnect = true;
        closeConnection();
    }

    public void closeConnection()
    {
        // Works on local copies because other threads may null or replace the fields. The reader
        // is stopped before the socket is closed, so its failed read sees killFlag set and does
        // not reconnect.
        ReaderThread currentReader = reader;
        if (currentReader != null)
        {
            currentReader.stopReader();
            reader = null;
        }
        SSLSocket currentSocket = sslSocket;
        if (currentSocket != null)
        {
            try
            {
                currentSocket.close();
            }
            catch (Exception e) {}
            sslSocket = null;
        }
    }

    /**
     * Returns no socket in this class; the method is protected, so a subclass can supply the
     * connected socket that reconnect and sendCancel use.
     */
    protected SSLSocket createSocket() throws SSLHandshakeException, SocketTimeoutException
    {
        return null;
    }

    @Override
    public void reconnect() throws SSLHandshakeException, SocketTimeoutException
    {
        OrLogger.debug(moduleName + "Reconnecting, " + this.toString());
        if (disableReconnect)
            return;

        closeConnection();

        // Calls from the reader or the SSLException path arrive without a window, so one is opened
        // here to hold off other senders during the reconnect.
        if (reconnectEndTime == 0)
            reconnectEndTime = System.currentTimeMillis() + mReconnectTimeout;

        try
        {
            sslSocket = createSocket();
            if (sslSocket != null)
                OrLogger.debug("[restartApp] [reconnect()]:" + sslSocket.getLocalPort() + ", " + this.toString());
        }
        catch (SSLHandshakeException ex)
        {
            throw ex;
        }
        catch (SocketTimeoutException e)
        {
            throw e;
        }
        finally
        {
            // Runs on success and on failure alike, releasing waiting senders and clearing the
            // error count and the disconnect flag.
            reconnectEndTime = 0;
            errorCount = 0;
            disableReconnect = false;
        }
    }

    /**
     * Returns the message unchanged; internalSend calls it before decoding the response text.
     */
    public OrMessageWrapper decompress(OrMessageWrapper toDecompress)
    {
        return toDecompress;
    }

    @Override
    public int getDefaultPort()
    {
        return Globals.DEFAULT_TCPS_PORT;
    }

    /**
     * Pairs a sending thread with the slot in which the reader leaves its response.
     */
    public class WaitingThreadHolder
    {
        public OrMessageWrapper response = null;
        Thread thread;

        public WaitingThreadHolder(Thread pThread)
        {
            thread = pThread;
        }
    }

    public class ReaderThread extends Thread
    {
        /**
         * Own buffer and offset, separate from the manager's, so the reader and the direct-read
         * path never share partial frames.
         */
        byte[] readBuffer = new byte[Globals.MAX_RECEIVE_PACKET_LENGTH];
        int readBufferOffset = 0;
        HashMap<Integer, WaitingThreadHolder> waitingThreads = new HashMap<Integer, WaitingThreadHolder>();
        Vector<byte[]> rawMessages = new Vector<byte[]>();
        boolean killFlag = false;
        TcpsNetworkManager networkManager;
        SSLSocket socket;

        /**
         * Captures the manager's current socket and starts reading at once, so it must be built
         * after that socket is set.
         */
        public ReaderThread(TcpsNetworkManager pNetworkManager)
        {
            networkManager = pNetworkManager;
            socket = networkManager.sslSocket;
            start();
        }

        public void addWaitingThread(int id, WaitingThreadHolder waiting)
        {
            synchronized (waitingThreads)
            {
                waitingThreads.put(Integer.valueOf(id), waiting);
            }
        }

        public void removeWaitingThread(int id)
        {
            synchronized (waitingThreads)
            {
                waitingThreads.remove(Integer.valueOf(id));
            }
        }

        public boolean isKilled()
        {
            return killFlag;
        }

        public void stopReader()
        {
            killFlag = true;
        }

        @Override
        public void run()
        {
            while (!killFlag)
            {
                // The 1000 ms read timeout lets the loop come back to check killFlag; a 0 result
                // just loops again.
                int numRead = OrSocketUtils.readFromSocket(socket, readBuffer, readBufferOffset, 1000);
                if (numRead < 0)
                {
                    OrLogger.debug(moduleName + "ReaderThread socket disconnected! Exiting...");
                    // Only a reader that is still running and still bound to the manager's current
                    // socket reconnects, so a stale reader does not replace a newer connection.
                    if (!killFlag && networkManager.sslSocket == socket)
                    {
                        try
                        {
                            networkManager.reconnect();
                        }
                        catch (Exception e)
                        {
                            OrLogger.exception(e);
                        }
                    }
                    killFlag = true;
                    break;
                }
                else if (numRead == 0)
                    continue;

                readBufferOffset += numRead;
                readBufferOffset = OrPrefixLengthEncapsulation.packetsToMessages(rawMessages, readBuffer, readBufferOffset);
                while (rawMessages.isEmpty() == false)
                {
                    byte[] mess = rawMessages.remove(0);
                    OrMessageWrapper wrap = OrMessageWrapper.fromByteArray(mess, 0, mess.length);

                    if (wrap.messageType == OrMessageWrapper.MessageType.Response)
                    {
                        if (waitingThreads.containsKey(Integer.valueOf(wrap.id)))
                        {
                            synchronized (waitingThreads)
                            {
                                // Removing the entry means a second response with the same id
                                // finds no waiter and is only logged.
                                WaitingThreadHolder waiting = waitingThreads.remove(Integer.valueOf(wrap.id));
                                waiting.response = wrap;
                                waiting.thread.interrupt();
                            }
                        }
                        else
                        {
                            OrLogger.debug(moduleName + "Got response id " + wrap.id + " with no waiting thread.");
                        }
                    }
                }
            }

            if (killFlag)
            {
                // Interrupts every sender still registered so it stops waiting early; with no
                // response set, those sends return null.
                synchronized (waitingThreads)
                {
                    for (WaitingThreadHolder t : waitingThreads.values())
                    {
                        t.thread.interrupt();
                    }
                }
            }
        }
    }
}
