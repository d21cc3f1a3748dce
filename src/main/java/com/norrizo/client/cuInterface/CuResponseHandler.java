package com.norrizo.client.cuInterface;

/**
 * The reply of one CuInterface call: the parsed output, and whether the call failed.
 */
public interface CuResponseHandler {
    void onReceive(Object output, boolean error);
}
