// Stand-in for the Login with Amazon SDK's AuthorizeResult, which no registry serves: holds the user
// it is constructed with.
package com.amazon.identity.auth.device.api.authorization;

public class AuthorizeResult {
    private final User user;

    public AuthorizeResult(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
