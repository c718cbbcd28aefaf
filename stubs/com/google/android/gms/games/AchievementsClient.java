// Stand-in for Google Play Games' AchievementsClient: unlocked achievements kept per player in SharedPreferences.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

/**
 * Unlocks the account's achievements and shows the unlocked ones.
 */
public class AchievementsClient {

    private final Context context;
    private final GoogleSignInAccount account;

    AchievementsClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    /**
     * Throws IllegalStateException when the client was made without an account.
     */
    public void unlock(String achievementId) {
        Games.prefs(context).edit().putBoolean(Games.key(account, "achievement", achievementId), true).commit();
    }

    /**
     * A GamesActivity intent listing the unlocked achievement ids; fails without an account.
     */
    public Task<Intent> getAchievementsIntent() {
        if (account == null) {
            return Task.forException(new IllegalStateException("Not signed in"));
        }
        return Task.forResult(Games.listIntent(context, account, "achievement"));
    }
}
