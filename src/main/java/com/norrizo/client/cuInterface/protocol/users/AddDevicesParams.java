package com.norrizo.client.cuInterface.protocol.users;

import com.google.gson.annotations.Expose;

/**
 * Asks for a new registration key that lets the user with this email add devicesPerKey more
 * devices.
 */
public class AddDevicesParams {
    @Expose
    public String email;
    @Expose
    public int devicesPerKey;
}
