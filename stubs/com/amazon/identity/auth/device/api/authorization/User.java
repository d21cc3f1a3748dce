// Stand-in for the Login with Amazon SDK's User, which no registry serves: holds the values it is
// constructed with.
package com.amazon.identity.auth.device.api.authorization;

public class User {
    private final String userId;
    private final String userEmail;
    private final String userName;

    public User(String userId, String userEmail, String userName) {
        this.userId = userId;
        this.userEmail = userEmail;
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserName() {
        return userName;
    }
}
