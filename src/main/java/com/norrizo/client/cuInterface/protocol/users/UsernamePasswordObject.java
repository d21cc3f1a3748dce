/*
 * Gson payload with an exposed username and password; both stay null until assigned.
 */
package com.norrizo.client.cuInterface.protocol.users;

import com.google.gson.annotations.Expose;

public class UsernamePasswordObject {

    @Expose
    public String username;
    @Expose
    public String password;

}
