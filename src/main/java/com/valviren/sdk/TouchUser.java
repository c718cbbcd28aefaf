package com.valviren.sdk;

/**
 * The SDK's own account, as the backend gives it at login.
 */
public class TouchUser {
    private String uid;
    private String token;

    public TouchUser(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
