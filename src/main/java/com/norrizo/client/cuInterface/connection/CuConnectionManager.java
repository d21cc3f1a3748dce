package com.norrizo.client.cuInterface.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.Globals;
import com.norrizo.client.cuInterface.CuAsyncSend;
import com.norrizo.client.cuInterface.protocol.NetworkCommands;
import com.norrizo.client.menu.places.CentralUnitLocal;
import com.norrizo.client.network.HttpsDefaultNetworkManager;
import com.norrizo.client.network.NetworkHelper;
import com.norrizo.client.network.NetworkManager;
import com.norrizo.client.network.Tcps2WayNetworkManager;
import com.norrizo.data.RemoteConnectionType;
import com.norrizo.utils.StringTools;

import java.util.Observable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Owns the connection to the current central unit (Globals.currentCentralUnit): it creates the
 * network manager for the connection type and mode, sends the commands of CuInterface through it,
 * watches the replies for a lost connection and reconnects. In demo mode the commands are
 * answered by DemoNetworkManager and there is no network manager.
 */
public class CuConnectionManager {

    private static final String TAG = "[Connection] ";

    public enum ConnectionType {
        HTTPS,
        TCP2Way,
        TCPSwitch
    }

    public enum ConnectionMode {
        Internal,
        External
    }

    /**
     * Called on the main thread when initiateConnectionProcess has ended.
     */
    public interface CuConnectionListener {
        void onConnect(ConnectionMode mode);

        void onFailed(ConnectionErrorType errorType);
    }

    /**
     * Observers get a Boolean: false once the connection is lost, true when it is back after a
     * false.
     */
    private static class NetworkChangedObservable extends Observable {
        void notifyConnected(boolean connected) {
            setChanged();
            notifyObservers(Boolean.valueOf(connected));
        }
    }

    private static volatile boolean demoMode = false;

    private Context mContext = null;
    private volatile NetworkManager networkManager = null;
    private volatile NetworkManager demoNetworkManager = null;
    private volatile ConnectionType connectionType = ConnectionType.HTTPS;
    private volatile ConnectionMode connectionMode = ConnectionMode.Internal;
    private volatile String cuAddress = null;
    private volatile boolean connectedToCU = false;
    private boolean connectionLossNotified = false;
    private int networkErrorsCount = 0;
    private final ReentrantLock connectionLock = new ReentrantLock();
    private final NetworkChangedObservable networkChangedObserver = new NetworkChangedObservable();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CuConnectionManager() {
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public static boolean isDemoMode() {
        return demoMode;
    }

    /**
     * Drops the connection and answers every command from the demo home from now on, until a
     * real connection is set up or stop() is called. The connection type stays HTTPS with no
     * network manager, which is what the app tests for an offline unit.
     */
    public synchronized void switchToDemoMode() {
        closeNetworkManager(networkManager);
        networkManager = null;
        connectionType = ConnectionType.HTTPS;
        connectionMode = ConnectionMode.Internal;
        cuAddress = null;
        demoNetworkManager = new DemoNetworkManager();
        demoMode = true;
        connectedToCU = true;
        networkErrorsCount = 0;
        connectionLossNotified = false;
        OrLogger.debug(TAG + "Demo mode");
    }

    public void Send(String command, CuAsyncSend.ResponseHandler handler) {
        Send(command, Globals.DEFAULT_COMMAND_TIMEOUT, handler);
    }

    public void Send(String command, int timeout, CuAsyncSend.ResponseHandler handler) {
        Send(command, timeout, null, handler);
    }

    /**
     * Sends through the given manager, or the current one when it is null.
     */
    public void Send(String command, int timeout, NetworkManager manager, CuAsyncSend.ResponseHandler handler) {
        final NetworkManager target = demoMode ? demoNetworkManager : (manager != null ? manager : networkManager);
        new CuAsyncSend(target, command, timeout, false, (result, timedOut) -> {
            onCommandResult(target, result);
            handler.onReceive(result, timedOut);
        }).start();
    }

    /**
     * Sends beside the commands in progress, on the manager's cancel path.
     */
    public void SendCancel(String command, CuAsyncSend.ResponseHandler handler) {
        NetworkManager target = demoMode ? demoNetworkManager : networkManager;
        new CuAsyncSend(target, command, Globals.DEFAULT_COMMAND_TIMEOUT, true, handler).start();
    }

    public NetworkManager getDefaultNetworkManager() {
        return networkManager;
    }

    public boolean isNetworkManagerNull() {
        return networkManager == null;
    }

    /**
     * The address the connection goes to: the unit's LAN or external address, or the relay
     * server's host; null when there is no connection.
     */
    public String getCuAddress() {
        if (demoMode) {
            return Globals.currentCentralUnit != null ? Globals.currentCentralUnit.CUIP : null;
        }
        return cuAddress;
    }

    public String getWifiLocalIpAddress() {
        return NetworkHelper.getWifiIpAddress(mContext);
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public boolean isInternal() {
        return connectionMode == ConnectionMode.Internal;
    }

    public boolean isConnectedToCU() {
        return connectedToCU;
    }

    public void SetIsConnectedToCU(boolean connected) {
        connectedToCU = connected;
        if (connected) {
            networkErrorsCount = 0;
        }
    }

    public Observable getNetworkChangedObserver() {
        return networkChangedObserver;
    }

    /**
     * Replaces the connection with one of the given type and mode to Globals.currentCentralUnit,
     * without waiting for the unit. It counts as connected once a reply comes or
     * SetIsConnectedToCU(true) is called.
     */
    public void setConnectionType(ConnectionType type, ConnectionMode mode) {
        CentralUnitLocal centralUnit = Globals.currentCentralUnit;
        NetworkManager manager = createNetworkManager(type, mode, centralUnit);
        useNetworkManager(manager, type, mode, addressOf(type, mode, centralUnit), false);
    }

    /**
     * Looks for the unit on a new thread: first on its LAN address, then, when remote access is
     * on, on its external address or through the relay server. The first that answers becomes
     * the connection.
     */
    public void initiateConnectionProcess(CentralUnitLocal centralUnit, CuConnectionListener listener) {
        new Thread(() -> {
            connectionLock.lock();
            try {
                connect(centralUnit, listener);
            } finally {
                connectionLock.unlock();
            }
        }, "CuConnection").start();
    }

    /**
     * Called when the app comes back to the front: looks for the unit again if the connection
     * was lost or never made.
     */
    public void reconnectIfNeeded() {
        if (demoMode || connectionType == ConnectionType.HTTPS) {
            return;
        }
        if (networkManager == null || !connectedToCU) {
            reconnect();
        }
    }

    /**
     * Closes the connection and leaves demo mode.
     */
    public synchronized void stop() {
        OrLogger.debug(TAG + "stop");
        closeNetworkManager(networkManager);
        networkManager = null;
        connectionType = ConnectionType.HTTPS;
        connectionMode = ConnectionMode.Internal;
        cuAddress = null;
        connectedToCU = false;
        networkErrorsCount = 0;
        connectionLossNotified = false;
        demoMode = false;
        demoNetworkManager = null;
    }

    private void connect(CentralUnitLocal centralUnit, CuConnectionListener listener) {
        ConnectionErrorType error = ConnectionErrorType.Unreachable;

        if (!StringTools.isNullOrEmpty(centralUnit.CUIP)) {
            error = tryConnection(ConnectionType.TCP2Way, ConnectionMode.Internal, centralUnit, listener, ConnectionErrorType.Unreachable);
            if (error == null) {
                return;
            }
        }

        ConnectionErrorType externalError = error;
        if (centralUnit.rct == RemoteConnectionType.Server) {
            externalError = tryConnection(ConnectionType.TCPSwitch, ConnectionMode.External, centralUnit, listener, ConnectionErrorType.ServerUnreachable);
        } else if ((centralUnit.rct == RemoteConnectionType.DynamicIp || centralUnit.rct == RemoteConnectionType.StaticIp) && !StringTools.isNullOrEmpty(centralUnit.ip)) {
            externalError = tryConnection(ConnectionType.TCP2Way, ConnectionMode.External, centralUnit, listener, ConnectionErrorType.Unreachable);
        }
        if (externalError == null) {
            return;
        }
        // A rejected certificate says more than an unreachable external address.
        if (error != ConnectionErrorType.CertificateRejected) {
            error = externalError;
        }

        OrLogger.debug(TAG + "Connection failed: " + error);
        if (listener != null) {
            final ConnectionErrorType errorType = error;
            mainHandler.post(() -> listener.onFailed(errorType));
        }
    }

    /**
     * Asks the unit for the user (GUSR) on a new manager; an answer makes it the connection.
     * Returns null when connected, else the error.
     */
    private ConnectionErrorType tryConnection(ConnectionType type, ConnectionMode mode, CentralUnitLocal centralUnit, CuConnectionListener listener, ConnectionErrorType failure) {
        OrLogger.debug(TAG + "Trying " + type + " " + mode);
        NetworkManager manager = createNetworkManager(type, mode, centralUnit);
        String reply = manager.send(NetworkCommands.GET_USER.value, Globals.DEFAULT_COMMAND_TIMEOUT);
        Thread.interrupted();

        if (reply != null && !reply.startsWith("error:")) {
            useNetworkManager(manager, type, mode, addressOf(type, mode, centralUnit), true);
            if (listener != null) {
                mainHandler.post(() -> listener.onConnect(mode));
            }
            return null;
        }

        // The relay manager may be the connection in use; it then stays as it is.
        if (manager != networkManager) {
            closeNetworkManager(manager);
        }
        if (reply != null && reply.startsWith("error:SSLHandshakeException")) {
            return ConnectionErrorType.CertificateRejected;
        }
        return failure;
    }

    private NetworkManager createNetworkManager(ConnectionType type, ConnectionMode mode, CentralUnitLocal centralUnit) {
        String address = addressOf(type, mode, centralUnit);
        switch (type) {
            case TCP2Way:
                NetworkManager tcps = new Tcps2WayNetworkManager();
                tcps.setContext(mContext);
                int port = Globals.DEFAULT_TCPS_PORT;
                if (mode == ConnectionMode.External) {
                    port = centralUnit.port > 0 ? centralUnit.port : Globals.DEFAULT_TCPS_EXTERNAL_PORT;
                }
                tcps.setCuAddress(address, port);
                return tcps;

            case TCPSwitch:
                // The relay manager is the one Globals keeps; it only needs the unit's
                // certificates, the address comes from the locator.
                Globals.serverNetworkManager.setSSLContext();
                return Globals.serverNetworkManager;

            default:
                NetworkManager https = new HttpsDefaultNetworkManager();
                https.setContext(mContext);
                https.setCuAddress(address);
                return https;
        }
    }

    private static String addressOf(ConnectionType type, ConnectionMode mode, CentralUnitLocal centralUnit) {
        if (type == ConnectionType.TCPSwitch) {
            String domain = Globals.SERVER_DOMAIN;
            int colon = domain.lastIndexOf(':');
            return colon > 0 ? domain.substring(0, colon) : domain;
        }
        return mode == ConnectionMode.Internal ? centralUnit.CUIP : centralUnit.ip;
    }

    private void useNetworkManager(NetworkManager manager, ConnectionType type, ConnectionMode mode, String address, boolean connected) {
        boolean restored = false;
        synchronized (this) {
            if (networkManager != manager) {
                closeNetworkManager(networkManager);
            }
            networkManager = manager;
            connectionType = type;
            connectionMode = mode;
            cuAddress = address;
            demoMode = false;
            demoNetworkManager = null;
            networkErrorsCount = 0;
            connectedToCU = connected;
            if (connected && connectionLossNotified) {
                connectionLossNotified = false;
                restored = true;
            }
        }
        OrLogger.debug(TAG + "Connection " + type + " " + mode + " to " + address);
        if (restored) {
            networkChangedObserver.notifyConnected(true);
        }
    }

    /**
     * A manager whose disconnect() is final is dropped; the relay manager is kept by Globals,
     * so only its socket is closed.
     */
    private static void closeNetworkManager(NetworkManager manager) {
        if (manager == null) {
            return;
        }
        if (manager == Globals.serverNetworkManager) {
            Globals.serverNetworkManager.closeConnection();
        } else {
            manager.disconnect();
        }
    }

    /**
     * Counts the failed replies of the current connection. After
     * NETWORK_ERRORS_COUNT_FOR_CONNECTION_ERROR in a row the connection counts as lost, the
     * observers are told, and the unit is looked for again; the first good reply after that
     * tells them it is back.
     */
    private void onCommandResult(NetworkManager manager, String result) {
        boolean lost = false;
        boolean restored = false;
        boolean lookAgain = false;

        synchronized (this) {
            if (manager == null || manager != networkManager || connectionType == ConnectionType.HTTPS) {
                return;
            }
            if (result == null || result.startsWith("error:")) {
                networkErrorsCount++;
                if (networkErrorsCount >= Globals.NETWORK_ERRORS_COUNT_FOR_CONNECTION_ERROR) {
                    networkErrorsCount = 0;
                    lookAgain = true;
                    if (connectedToCU) {
                        connectedToCU = false;
                        connectionLossNotified = true;
                        lost = true;
                    }
                }
            } else {
                networkErrorsCount = 0;
                if (!connectedToCU) {
                    connectedToCU = true;
                    if (connectionLossNotified) {
                        connectionLossNotified = false;
                        restored = true;
                    }
                }
            }
        }

        if (lost) {
            OrLogger.debug(TAG + "Connection lost");
            networkChangedObserver.notifyConnected(false);
        }
        if (restored) {
            OrLogger.debug(TAG + "Connection restored");
            networkChangedObserver.notifyConnected(true);
        }
        if (lookAgain) {
            reconnect();
        }
    }

    /**
     * Looks for the current unit again on a new thread, unless a search is already running.
     */
    private void reconnect() {
        final CentralUnitLocal centralUnit = Globals.currentCentralUnit;
        if (centralUnit == null || demoMode) {
            return;
        }
        new Thread(() -> {
            if (!connectionLock.tryLock()) {
                return;
            }
            try {
                connect(centralUnit, null);
            } finally {
                connectionLock.unlock();
            }
        }, "CuReconnection").start();
    }
}
