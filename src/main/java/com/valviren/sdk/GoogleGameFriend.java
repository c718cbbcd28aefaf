package com.valviren.sdk;

/**
 * A friend of the signed-in Google Play Games player: a NetworkUser tagged "google" without token.
 */
public class GoogleGameFriend extends NetworkUser {
    public GoogleGameFriend(String playerId, String playerName, String playerAvatarUrl) {
        super(playerId, playerName, playerAvatarUrl, "");
        this.network = "google";
    }
}
