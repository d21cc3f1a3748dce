package com.norrizo.client.cuInterface.protocol.users;

import com.google.gson.annotations.Expose;

/**
 * Registration of this phone: the user's email, the device model text, the registration key
 * (empty for the first user), the administrator's name for the first user, and the device's
 * certificate in OrBase64.
 */
public class RegisterDeviceParams {
    @Expose
    public String email;
    @Expose
    public String device;
    @Expose
    public String key;
    @Expose
    public String name;
    @Expose
    public String deviceCertificate;
}
