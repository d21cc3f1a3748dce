package com.norrizo.client.network;

/**
 * The transport a NetworkManager speaks to the central unit.
 */
public enum Protocol
{
    UDP,
    HTTPS,
    TCPS
}
