/*
 * Handles Google Play Games sign-in and game services through static state. init reads the games
 * client ID from the manifest metadata and builds the shared signInClient, which requests a server
 * auth code. login first tries a silent path from the last signed-in account. Otherwise it starts
 * GoogleLoginActivity, whose result comes back through onActivityResult, loads the current Player
 * and passes the outcome to the stored doLoginCallback. A successful login copies the player's
 * data to TouchSdk.deviceUser and returns a GoogleGameUser, while the achievement, leaderboard and
 * friend calls depend on a cached signed-in account.
 */
package com.valviren.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class GoogleGameController {

    /**
     * Sent to GoogleLoginActivity as the "RC_SIGN_IN" extra; onActivityResult handles only results
     * carrying this code.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Request codes for the achievement and leaderboard screens, which are started from the
     * caller's activity.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;
    private static final int RC_LEADERBOARD_UI = 9004;

    private static boolean isInit = false;
    /**
     * Set by login and cleared when the login callback runs or the silent login succeeds, so a
     * second login call in between throws.
     */
    private static boolean isLoggingIn = false;
    private static boolean loginFirstTrial = true;
    static boolean isResolvingConnectionFail = false;
    static Activity loginActivity;
    static GoogleSignInClient signInClient;
    private static GoogleGameLoginCallback loginCallback;
    /**
     * A single slot, overwritten by each doLogin and read by onActivityResult, so only one
     * interactive sign-in can be outstanding.
     */
    private static Callback doLoginCallback;

    /**
     * Stays empty when the metadata entry is missing or unreadable; the sign-in options are still
     * built with that value.
     */
    static String clientID = "";

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean init(Activity activity) {
        // Only the first call builds signInClient; later calls return false and keep the existing
        // client.
        if (!isInit) {
            Log.v("INIT google game service");
            isInit = true;

            try {
                // Any failure here, such as a missing package entry or absent metaData, is caught
                // and leaves clientID empty.
                clientID = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.google.android.gms.games.CLIENT_ID");
            } catch (Exception e) {
                clientID = "";
            }

            GoogleSignInOptions signInOption = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestServerAuthCode(clientID).build();
            signInClient = GoogleSignIn.getClient(activity, signInOption);

            return true;
        } else {
            return false;
        }
    }


    /**
     * The email is saved only when non-empty, but the name and ID always overwrite the device
     * user, and sync runs before loginCallback. The server auth code becomes the token of the
     * returned GoogleGameUser.
     */
    private static void onLoginSuccessCallback(Activity activity, GoogleGameLoginCallback loginCallback, GoogleSignInAccount googleAccount, Player player, String authCode) {
        String playerID = player.getPlayerId();
        String playerName = player.getDisplayName();
        String playerAvatarURL = player.getIconImageUrl();
        String email = googleAccount.getEmail();
        Log.v("Google Play playerID: " + playerID);
        Log.v("Email: " + (email == null ? "NULL" : email));

        if (!TextUtils.isEmpty(email)) {
            TouchSdk.deviceUser.setGoogleEmail(email);
        }
        TouchSdk.deviceUser.setGoogleName(playerName);
        TouchSdk.deviceUser.setGoogleID(playerID);
        TouchSdk.deviceUser.sync();

        GoogleGameUser googleGameUser = new GoogleGameUser(playerID, playerName, playerAvatarURL, authCode);
        loginCallback.onFinished(googleGameUser);
    }


    private static void onLoginFailCallback(Activity activity, GoogleGameLoginCallback loginCallback) {
        // Failure is delivered as a null user, which GoogleGameLoginCallback passes on to onLogin.
        loginCallback.onFinished((GoogleGameUser) null);
    }

    /**
     * The callback is stored before the activity starts so that onActivityResult can find it when
     * the sign-in result returns.
     */
    private static void doLogin(Activity activity, Callback callback) {
        Intent intent = new Intent(activity, GoogleLoginActivity.class);
        intent.putExtra("RC_SIGN_IN", RC_SIGN_IN);
        doLoginCallback = callback;
        activity.startActivity(intent);
    }


    public static void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            // In this branch activity is the GoogleLoginActivity that forwarded the result; it is
            // finished on both outcomes.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                final GoogleSignInAccount googleAccount = result.getSignInAccount();
                final String authCode = googleAccount.getServerAuthCode();
                // getCurrentPlayer uses the last signed-in account, which the successful sign-in
                // has just set.
                getCurrentPlayer(activity, new Callback() {
                    @Override
                    public void onFinished(Object... obj) {
                        final Player player = (Player) obj[0];
                        // The login activity is closed before the outcome is passed on.
                        activity.finish();
                        if (player == null) {
                            doLoginCallback.onFinished(false);
                        } else {
                            // doLoginCallback always gets a Boolean as obj[0]; on true, obj[1..3]
                            // are the account, player and auth code, matching the unpacking in
                            // login.
                            doLoginCallback.onFinished(true, googleAccount, player, authCode);
                        }
                    }
                });
            } else {
                // A failed sign-in shows its status message, or a localized fallback when empty.
                // The failure callback runs only when the user taps OK.
                String message = result.getStatus().getStatusMessage();
                if (TextUtils.isEmpty(message)) {
                    message = Language.show(R.string.google_game_unknown_error);
                }
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                                doLoginCallback.onFinished(false);
                            }
                        })
                        .show();
            }
        }
    }


    /**
     * Does nothing unless init ran; throws RuntimeException while a previous login is still in
     * progress, and always reports through loginCallback otherwise.
     */
    public static void login(final Activity activity, final GoogleGameLoginCallback loginCallback) {
        if (isInit) {
            if (isLoggingIn) {
                throw new RuntimeException("Is logging in");
            }
            isLoggingIn = true;

            // The interactive sign-in path, shared by the case with no usable cached account and
            // the case where the silent player lookup fails.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    doLogin(activity, new Callback() {
                        @Override
                        public void onFinished(Object... obj) {
                            boolean result = (Boolean) obj[0];
                            // Cleared before the user callback runs, so that callback can start
                            // another login without triggering the in-progress exception.
                            isLoggingIn = false;
                            if (result) {
                                GoogleSignInAccount googleAccount = (GoogleSignInAccount) obj[1];
                                Player player = (Player) obj[2];
                                String authCode = (String) obj[3];
                                onLoginSuccessCallback(activity, loginCallback, googleAccount, player, authCode);
                            } else {
                                onLoginFailCallback(activity, loginCallback);
                            }
                        }
                    });
                }
            };

            // if already signed in
            // silently login
            if (isSignedIn(activity)) {
                // The silent path needs a cached account with a non-empty server auth code;
                // anything else falls through to interactive sign-in.
                final GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(activity);
                if (googleAccount != null) {
                    final String authCode = googleAccount.getServerAuthCode();
                    if (!TextUtils.isEmpty(authCode)) {
                        getCurrentPlayer(activity, new Callback() {
                            @Override
                            public void onFinished(Object... obj) {
                                Player player = (Player) obj[0];
                                if (player == null) {
                                    // When the silent lookup fails, interactive sign-in starts,
                                    // and isLoggingIn stays true until it ends.
                                    runnable.run();
                                } else {
                                    isLoggingIn = false;
                                    onLoginSuccessCallback(activity, loginCallback, googleAccount, player, authCode);
                                }
                            }
                        });
                        // Returning here keeps the interactive flow from also starting while the
                        // asynchronous player lookup is pending.
                        return;
                    }
                }
            }


            runnable.run();

        }
    }

    public static void logout(final Activity activity) {
        if (isInit) {
            // Sign-out runs asynchronously; its completion listener does nothing.
            signInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                }
            });
        }
    }


    public static void unlockAchievements(Activity activity, String achievementID) {
        if (isSignedIn(activity)) {
            try {
                // Fire-and-forget: exceptions are swallowed, so the caller never learns whether
                // the unlock was sent.
                Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity)).unlock(achievementID);
            } catch (Exception e) {
            }
        }
    }


    public static void submitScore(Activity activity, String leaderboardID, double score) {
        if (isSignedIn(activity)) {
            try {
                // The cast truncates toward zero, so a score of 1234.9 is submitted as 1234.
                Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity)).submitScore(leaderboardID, (long) score);
            } catch (Exception e) {
            }
        }
    }


    public static void showAchievement(final Activity activity) {
        if (isSignedIn(activity)) {
            Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity)).getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            // Shown only when the intent task succeeds; there is no failure
                            // listener, so a failed lookup shows nothing.
                            activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                        }
                    });
        }
    }

    public static void showLeaderboard(final Activity activity) {
        if (isSignedIn(activity)) {
            Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity)).getAllLeaderboardsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            activity.startActivityForResult(intent, RC_LEADERBOARD_UI);
                        }
                    });
        }
    }


    public static void getFriendList(Activity activity, GetFriendListCallback callback) {
        if (isSignedIn(activity)) {
            // Friend lists are not fetched; signed-in users get an empty list.
            ArrayList<GoogleGameFriend> resultList = new ArrayList<>();
            callback.onFinished(resultList);
        } else {
            // A null list when signed out, unlike the empty list when signed in, lets callers tell
            // the two cases apart.
            callback.onFinished((ArrayList<GoogleGameFriend>) null);
        }
    }


    /**
     * The callback gets a Player, or null on failure or when client creation throws. The success
     * and failure listeners are not bound to activity, so the callback comes even if it stops first.
     */
    public static void getCurrentPlayer(final Activity activity, final Callback callback) {
        try {
            Log.v("Google Game getCurrentPlayer");
            // The account may be null when nobody is signed in; any exception thrown while
            // creating the client or task is caught below and yields a null player.
            PlayersClient playersClient = Games.getPlayersClient(activity, GoogleSignIn.getLastSignedInAccount(activity));
            Task<Player> playerTask = playersClient.getCurrentPlayer();
            playerTask.addOnCompleteListener(activity, new OnCompleteListener<Player>() {
                        @Override
                        public void onComplete(@NonNull Task<Player> task) {
                            Log.v("onComplete getPlayer");
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Player>() {
                        @Override
                        public void onSuccess(Player player) {
                            Log.v("onSuccess getPlayer");
                            callback.onFinished(player);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.v("onFailure getPlayer");
                    callback.onFinished((Player) null);
                }
            });
        } catch (Exception e) {
            Log.v("onException getPlayer");
            callback.onFinished((Player) null);
        }
    }

    /**
     * Check if signed in.
     */
    public static boolean isSignedIn(Activity activity) {
        // Only checks for a cached account; it makes no network call and does not check that the
        // account is still valid.
        return GoogleSignIn.getLastSignedInAccount(activity) != null;
    }

}
