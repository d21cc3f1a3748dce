package com.norrizo.client.cuInterface.protocol.users;

import com.google.gson.annotations.Expose;

/**
 * A device to remove, identified by its id together with its owner's email.
 */
public class DeleteDeviceParams {
    @Expose
    public String userEmail;
    @Expose
    public int deviceId;
}
