// Stand-in for Google Play Games' LeaderboardsClient: each player's best score per leaderboard kept in SharedPreferences.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

/**
 * Submits the account's scores and shows its best ones.
 */
public class LeaderboardsClient {

    private final Context context;
    private final GoogleSignInAccount account;

    LeaderboardsClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    /**
     * Keeps the score when it beats the player's best on that leaderboard. Throws
     * IllegalStateException when the client was made without an account.
     */
    public void submitScore(String leaderboardId, long score) {
        String key = Games.key(account, "score", leaderboardId);
        SharedPreferences prefs = Games.prefs(context);
        if (!prefs.contains(key) || prefs.getLong(key, 0) < score) {
            prefs.edit().putLong(key, score).commit();
        }
    }

    /**
     * A GamesActivity intent listing the best score of each leaderboard; fails without an
     * account.
     */
    public Task<Intent> getAllLeaderboardsIntent() {
        if (account == null) {
            return Task.forException(new IllegalStateException("Not signed in"));
        }
        return Task.forResult(Games.listIntent(context, account, "score"));
    }
}
