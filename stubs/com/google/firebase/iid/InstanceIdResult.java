// Stand-in for Firebase IID's InstanceIdResult (the push server cannot be had here): carries the
// token that FirebaseInstanceId made on the device.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    public InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
