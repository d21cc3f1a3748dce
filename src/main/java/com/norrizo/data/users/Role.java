package com.norrizo.data.users;

/**
 * A user's role on the CU; Gson sends the constant name.
 */
public enum Role {
    Administrator,
    User
}
