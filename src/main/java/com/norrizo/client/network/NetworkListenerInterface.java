package com.norrizo.client.network;

/**
 * Receives the replies of a broadcast. Each reply comes with the address of the unit that sent
 * it; a null data marks the end of the search.
 */
public interface NetworkListenerInterface
{
    void onReceive(String ip, String data);
}
