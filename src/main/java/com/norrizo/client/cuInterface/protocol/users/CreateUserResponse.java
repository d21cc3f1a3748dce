package com.norrizo.client.cuInterface.protocol.users;

import com.google.gson.annotations.Expose;
import com.norrizo.client.cuInterface.protocol.CuStatusResponse;

/**
 * The registration key a new user's devices register with, and when it expires.
 */
public class CreateUserResponse extends CuStatusResponse {
    @Expose
    public String key;
    @Expose
    public long expirationTime;
}
