package com.norrizo.client.cuInterface.connection;

/**
 * Why CuConnectionManager.initiateConnectionProcess could not reach the central unit.
 */
public enum ConnectionErrorType {
    /**
     * The unit did not answer on its LAN address nor, when remote access is on, on its external
     * address.
     */
    Unreachable,
    /**
     * The TLS handshake failed: the unit no longer accepts this device's certificate, or it
     * presented another certificate than the one saved at registration.
     */
    CertificateRejected,
    /**
     * The relay server did not locate the unit or could not join the connection.
     */
    ServerUnreachable
}
