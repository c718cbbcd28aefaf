/*
 * A network user for Google Play Games whose network is "google"; the token argument carries the
 * server auth code from login.
 */
package com.valviren.sdk;

public class GoogleGameUser extends NetworkUser {

    public GoogleGameUser(String playerId, String playerName, String playerAvatarUrl, String playerToken) {
        super(playerId, playerName, playerAvatarUrl, playerToken);
        this.network = "google";
    }

}
