package com.norrizo.client.cuInterface.protocol;

import com.google.gson.annotations.Expose;
import com.norrizo.data.RemoteConnectionType;

/**
 * Remote access settings: external ip and port (-1 when disabled), whether UPnP port mapping is
 * on (pnpe), and the connection type.
 */
public class CommunicationParams {
    @Expose
    public String ip;
    @Expose
    public int port;
    @Expose
    public boolean pnpe;
    @Expose
    public RemoteConnectionType rct;
}
