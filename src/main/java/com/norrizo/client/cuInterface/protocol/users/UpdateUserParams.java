package com.norrizo.client.cuInterface.protocol.users;

import com.google.gson.annotations.Expose;
import com.norrizo.data.users.OAuth2Account;
import com.norrizo.data.users.Role;
import com.norrizo.data.users.ZonePermissionType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user with this email gets the given name, role, accounts and zone permissions. Gson leaves
 * out null fields, so a null permissions map is not sent.
 */
public class UpdateUserParams {
    @Expose
    public ArrayList<OAuth2Account> accounts;
    @Expose
    public String email;
    @Expose
    public String name;
    @Expose
    public Role role;
    @Expose
    public HashMap<Integer, ZonePermissionType> permissions;
}
