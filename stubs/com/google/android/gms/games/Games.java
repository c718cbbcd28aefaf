// Stand-in for Google Play Games' Games: makes the games clients and holds their kept state.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Clients for an account. Achievements and scores are kept in the stand-in's preferences under
 * "kind/player id/item id".
 */
public class Games {

    private static final String PREFS = "gms_games";

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(account);
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(activity.getApplicationContext(), account);
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(activity.getApplicationContext(), account);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String key(GoogleSignInAccount account, String kind, String itemId) {
        if (account == null) {
            throw new IllegalStateException("Not signed in");
        }
        return kind + "/" + account.getId() + "/" + itemId;
    }

    /**
     * An intent to GamesActivity listing the account's kept items of one kind, sorted: the item
     * id, and its value when it is a score.
     */
    static Intent listIntent(Context context, GoogleSignInAccount account, String kind) {
        String prefix = key(account, kind, "");
        ArrayList<String> lines = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                String itemId = entry.getKey().substring(prefix.length());
                lines.add(entry.getValue() instanceof Long ? itemId + ": " + entry.getValue() : itemId);
            }
        }
        Collections.sort(lines);
        Intent intent = new Intent(context, GamesActivity.class);
        intent.putStringArrayListExtra(GamesActivity.EXTRA_LINES, lines);
        return intent;
    }
}
