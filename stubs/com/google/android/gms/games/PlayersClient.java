// Stand-in for Google Play Games' PlayersClient: the current player, from the signed-in account.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

/**
 * Answers the player of the account it was made for.
 */
public class PlayersClient {

    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /**
     * Fails when the client was made without an account.
     */
    public Task<Player> getCurrentPlayer() {
        if (account == null) {
            return Task.forException(new IllegalStateException("Not signed in"));
        }
        return Task.forResult(new Player(account.getId(), account.getDisplayName(), account.getPhotoUrl()));
    }
}
