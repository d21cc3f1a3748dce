package com.norrizo.client.camera;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A camera found on the local network: its address and model. The model serves as its name.
 */
public class DiscoveredCamera implements Serializable {
    private static final long serialVersionUID = 1L;

    @Expose
    private String host;
    @Expose
    private int port;
    @Expose
    private String model;

    public DiscoveredCamera(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getName() {
        return model;
    }

    /**
     * For example "http://192.168.2.101:10080".
     */
    public String getUrl() {
        return "http://" + host + ":" + port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
