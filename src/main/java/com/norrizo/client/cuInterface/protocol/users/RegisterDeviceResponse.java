package com.norrizo.client.cuInterface.protocol.users;

import com.google.gson.annotations.Expose;
import com.norrizo.client.cuInterface.protocol.CuStatusResponse;
import com.norrizo.data.users.Role;

/**
 * The registered user's role and the CU's own certificate in OrBase64.
 */
public class RegisterDeviceResponse extends CuStatusResponse {
    @Expose
    public Role role;
    @Expose
    public String cuCertificate;
}
