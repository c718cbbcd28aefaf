/*
 * Holds one social-network account's id, name, avatar URL and token, all fixed at construction;
 * the network name stays null unless a subclass assigns the protected field, and getNetwork
 * returns it as it stands.
 */
package com.valviren.sdk;

/**
 * An account of a social network; subclasses set network to the network's name.
 */
public class NetworkUser {
    protected String network;
    private String id;
    private String name;
    private String avatarUrl;
    private String token;

    public NetworkUser(String id, String name, String avatarUrl, String token) {
        this.id = id;
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.token = token;
    }

    public String getNetwork() {
        return network;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getToken() {
        return token;
    }
}
