/*
 * A NetworkUser whose network is always tagged "facebook".
 */
package com.valviren.sdk;

public class FacebookUser extends NetworkUser {
    public FacebookUser(String id, String name, String avatarUrl, String token) {
        super(id, name, avatarUrl, token);
        network = "facebook";
    }
}
