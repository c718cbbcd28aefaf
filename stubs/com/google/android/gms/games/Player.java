// Stand-in for Google Play Games' Player: the player of the signed-in account.
package com.google.android.gms.games;

/**
 * The player: the account's id, display name and photo URL.
 */
public class Player {

    private final String playerId;
    private final String displayName;
    private final String iconImageUrl;

    Player(String playerId, String displayName, String iconImageUrl) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.iconImageUrl = iconImageUrl;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }
}
