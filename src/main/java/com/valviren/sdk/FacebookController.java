/*
 * Wraps the Facebook SDK behind static methods for one-time setup, login, invites, link sharing
 * and app-event logging. init must run first: every public entry point except logout and
 * isAvailable checks the isInit flag it sets, and reports failure or does nothing when it is
 * unset. Login, invite and share all register their result handlers on the one shared
 * callbackManager, so results reach them only when the host Activity passes its results to
 * onActivityResult. invite and the publish login first go through loginWithReadPermissions and
 * continue from its callback.
 */
package com.valviren.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.squareup.picasso.Target;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class FacebookController {
    /**
     * Permissions asked for at read login; when the current token already holds all of them, the
     * login UI is skipped.
     */
    private static List<String> readPermissions = Arrays.asList("public_profile", "email");
    private static List<String> publishPermissions = Arrays.asList("publish_actions");
    /**
     * Set true only at the end of init; it blocks a second setup and gates the other public
     * methods.
     */
    private static boolean isInit = false;
    /**
     * Created in init and shared by every login, invite and share handler; onActivityResult feeds
     * results into it.
     */
    private static CallbackManager callbackManager;
    private static ProgressDialog progressDialog;
    private static Target picassoTarget;
    private static String appId = "";
    /**
     * Filled by init, this maps EventController event names to the names logEvent sends to
     * Facebook; events with no entry are not sent.
     */
    public static HashMap<String, String> eventNameMap = new HashMap<String, String>();
    /**
     * Filled by init; logEvent keeps only bundle keys that appear here.
     */
    public static HashMap<String, String> eventParamMap = new HashMap<String, String>();

    private static AppEventsLogger logger = null;

    /**
     * Sets up the SDK once: it fills the two maps, sets the app id before initialising the SDK,
     * creates the event logger, starts the deferred app link lookup and creates the callback
     * manager. A second call returns at once, even with a different app id.
     */
    public static void init(final Activity activity, String fbAppId) {
        if(isInit){
            return;
        }
        //Map event name
        eventNameMap.put("APP_OPEN", "fb_mobile_activate_app");
        eventNameMap.put("LOGIN", "login");
        eventNameMap.put("SIGN_UP", "fb_mobile_complete_registration");

        //Map event params
        eventParamMap.put("LEVEL", "fb_level");
        eventParamMap.put("UID", "uid");
        eventParamMap.put("GAME_PLAY_COUNT", "game_play_count");

        Log.v("Init Facebook: " + fbAppId);
        appId = fbAppId;
        FacebookSdk.setApplicationId(fbAppId);
        FacebookSdk.sdkInitialize(activity);
        logger = AppEventsLogger.newLogger(activity);

        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

        // Store the UTM referrer from a deferred app link, if any
        AppLinkData.fetchDeferredAppLinkData(activity, fbAppId, new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                // The lookup finishes asynchronously, after init has returned, and may hand back
                // null.
                if (appLinkData != null) {
                    Uri uri = appLinkData.getTargetUri();
                    String referrer = Util.getUTMQueryString(uri);
                    // Only a non-empty UTM string is stored, under the "referrer" preference key,
                    // and it is committed before TouchSdk.logReferrer is called.
                    if (!referrer.equals("")) {
                        android.util.Log.v("LSDevSDK", "FB Referrer: " + referrer);
                        PreferenceManager.getDefaultSharedPreferences(TouchSdk.applicationContext).edit().putString("referrer", referrer).commit();
                        TouchSdk.logReferrer();
                    }
                }
            }
        });

        callbackManager = CallbackManager.Factory.create();
        isInit = true;
    }

    public static boolean isAvailable() {
        return isInit;
    }

    /**
     * Any non-null current access token counts as logged in, whatever permissions it holds.
     */
    private static boolean isLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * Call only after isLoggedIn returns true, because the current token is dereferenced directly.
     */
    private static boolean hasReadPermissions() {
        return AccessToken.getCurrentAccessToken().getPermissions().containsAll(readPermissions);
    }

    private static boolean hasPublishPermissions() {
        return AccessToken.getCurrentAccessToken().getPermissions().containsAll(publishPermissions);
    }

    public static void logout(Activity activity) {
        LoginManager.getInstance().logOut();
    }

    /**
     * Builds a FacebookUser from the cached profile and token, or returns null when there is no
     * token. If the profile isn't loaded yet, id, name and avatar URL become empty strings while
     * the token is still filled in; the avatar is requested at 500 by 500.
     */
    private static FacebookUser getCurrentUser() {
        if (isLoggedIn()) {
            Profile profile = Profile.getCurrentProfile();
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            return new FacebookUser(profile == null ? "" : profile.getId(), profile == null ? "" : profile.getName(), profile == null ? "" : profile.getProfilePictureUri(500, 500).toString(), accessToken.getToken());
        }
        return null;
    }

    /**
     * Hands callback a FacebookUser, or null when setup is missing or the login is cancelled or
     * fails. If a token already holds every read permission, it answers at once with no UI.
     * Otherwise it registers a handler and starts the read-permission login, whose result arrives
     * through onActivityResult.
     */
    public static void loginWithReadPermissions(final Activity activity, final FacebookLoginCallback callback) {
        if(!isInit){
            if(callback != null){
                // The cast makes the varargs call pass a one-element array that holds null, which
                // FacebookLoginCallback.onFinished reads as values[0]; a bare null would pass a
                // null array instead.
                callback.onFinished((FacebookUser) null);
            }
            return;
        }
        if (isLoggedIn() && hasReadPermissions()) {
            if (callback != null) {
                callback.onFinished(getCurrentUser());
            }
            return;
        }
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.v("FacebookController loginWithReadPermissions onSuccess");
                // Fetches the user's own Graph fields in the background to fill
                // TouchSdk.deviceUser; the callback below doesn't wait for this request.
                GraphRequest request = GraphRequest.newMeRequest(
                        AccessToken.getCurrentAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                Log.v("Me JSONObject: " + object);
                                // Missing fields become empty strings through optString. Gender is
                                // set only for exactly "male" or "female" and is otherwise left
                                // unchanged, and then deviceUser is synced.
                                if (object != null) {
                                    TouchSdk.deviceUser.setFacebookEmail(object.optString("email"));
                                    TouchSdk.deviceUser.setFacebookName(object.optString("name"));
                                    TouchSdk.deviceUser.setFacebookID(object.optString("id"));
                                    if (object.optString("gender").equals("male"))
                                        TouchSdk.deviceUser.setFacebookGender(DeviceUser.Gender.MALE);
                                    if (object.optString("gender").equals("female"))
                                        TouchSdk.deviceUser.setFacebookGender(DeviceUser.Gender.FEMALE);
                                    TouchSdk.deviceUser.sync();
                                }
                            }
                        });
                request.executeAsync();

                // This is called right after login succeeds, so the profile may not be loaded yet
                // and getCurrentUser may return an empty id and name.
                if (callback != null) {
                    callback.onFinished(getCurrentUser());
                }
            }

            @Override
            public void onCancel() {
                Log.v("FacebookController loginWithReadPermissions onCancel");
                if (callback != null) {
                    callback.onFinished((FacebookUser) null);
                }
            }

            @Override
            public void onError(FacebookException exception) {
                Log.v("FacebookController loginWithReadPermissions onError");
                if (callback != null) {
                    callback.onFinished((FacebookUser) null);
                }
            }
        });
        // Opens the login UI; the handler registered above receives its result.
        LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
    }

    /**
     * Logs in with read permissions first and asks for publish permissions only if the token lacks
     * them. callback gets null when either stage fails or is cancelled, and gets the current user
     * when both succeed or when publish rights are already held.
     */
    public static void loginWithPublishPermissions(final Activity activity, final FacebookLoginCallback callback) {
        if(!isInit){
            if(callback != null){
                callback.onFinished((FacebookUser) null);
            }
            return;
        }
        loginWithReadPermissions(activity, new FacebookLoginCallback() {
            @Override
            public void onLogin(FacebookUser facebookUser) {
                if (facebookUser == null) {
                    if (callback != null) {
                        callback.onFinished((FacebookUser) null);
                    }
                    return;
                }

                if (isLoggedIn() && hasPublishPermissions()) {
                    if (callback != null) {
                        callback.onFinished(getCurrentUser());
                    }

                    return;
                }

                // Handles the result of the publish-permission request started below.
                LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.v("FacebookController loginWithPublishPermissions onSuccess");
                        if (callback != null) {
                            callback.onFinished(getCurrentUser());
                        }
                    }


                    @Override
                    public void onCancel() {
                        Log.v("FacebookController loginWithPublishPermissions onCancel");
                        if (callback != null) {
                            callback.onFinished((FacebookUser) null);
                        }
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.v("FacebookController loginWithPublishPermissions onError");
                        exception.printStackTrace();

                        if (callback != null) {
                            callback.onFinished((FacebookUser) null);
                        }
                    }
                });
                LoginManager.getInstance().logInWithPublishPermissions(
                        activity,
                        publishPermissions);
            }
        });
    }

    /**
     * Ensures a read login, then shows the app invite dialog for appLinkUrl with previewImageUrl.
     * callback gets true only when the dialog reports didComplete above zero; cancel, error, or a
     * device that can't show the dialog gives false. When the login yields no user, the flow stops
     * without calling callback.
     */
    public static void invite(final Activity activity, final String appLinkUrl, final String previewImageUrl, final Callback callback) {
        if(!isInit){
            if(callback != null){
                callback.onFinished(false);
            }
            return;
        }
        final Runnable inviteRunnable = new Runnable() {
            @Override
            public void run() {
                if (AppInviteDialog.canShow()) {
                    AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl(appLinkUrl).setPreviewImageUrl(previewImageUrl).build();
                    AppInviteDialog appInviteDialog = new AppInviteDialog(activity);
                    appInviteDialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
                        @Override
                        public void onSuccess(AppInviteDialog.Result result) {
                            Bundle bundle = result.getData();
                            Log.v(bundle.toString());
                            // getInt returns 0 when the key is absent, so a missing didComplete
                            // counts as not completed.
                            int didComplete = bundle.getInt("didComplete");
                            if(callback != null) {
                                if (didComplete > 0) {
                                    callback.onFinished(true);
                                } else {
                                    callback.onFinished(false);
                                }
                            }
                        }

                        @Override
                        public void onCancel() {
                            Log.v("FacebookController invite onCancel");
                            if(callback != null) {
                                callback.onFinished(false);
                            }
                        }

                        @Override
                        public void onError(FacebookException e) {
                            Log.v("FacebookController invite onError");
                            if(callback != null) {
                                callback.onFinished(false);
                            }
                        }
                    });

                    AppInviteDialog.show(activity, content);
                } else {
                    if (callback != null) {
                        callback.onFinished(false);
                    }
                }
            }
        };

        loginWithReadPermissions(activity, new FacebookLoginCallback() {
            @Override
            public void onLogin(FacebookUser facebookUser) {
                if(facebookUser != null) {
                    inviteRunnable.run();
                }
            }
        });
    }

    /**
     * Shows the share dialog for link, which is the only value put into the shared content.
     * callback gets true on success and false on cancel, error or missing setup. Unlike invite, no
     * login is done first.
     */
    public static void share(final Activity activity, final String caption, final String description, final String link, final String imageUrl, final Callback callback) {
        Log.v("Facebook Share");
        if(!isInit){
            if(callback != null){
                callback.onFinished(false);
            }
            return;
        }
        final Runnable shareRunnable = new Runnable() {
            @Override
            public void run() {
                FacebookCallback<Sharer.Result> sharerResult = new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        Log.v("FacebookController share success, PostID: " + result.getPostId());
                        if(callback != null) {
                            callback.onFinished(true);
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.v("FacebookController share onCancel");
                        if(callback != null) {
                            callback.onFinished(false);
                        }
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.v("FacebookController share onError");
                        if(callback != null) {
                            callback.onFinished(false);
                        }
                    }
                };
                ShareDialog shareDialog = new ShareDialog(activity);
                shareDialog.registerCallback(callbackManager, sharerResult);

                ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(link)).build();
                ShareDialog.show(activity, content);
            }
        };

        shareRunnable.run();
    }


    /**
     * Sends an app event to Facebook. PURCHASE is logged as a purchase and returns early. Other
     * events keep only mapped parameters and go out under their mapped name, or are dropped if the
     * name has no mapping.
     */
    public static void logEvent(EventController.EventName eventName, Bundle parameters) {
        if(!isInit){
            return;
        }

        if(eventName == EventController.EventName.PURCHASE){
            try {
                // The price is read under EventParam.PRICE's name, giving 0.0 if absent, and is
                // logged in HKD. Any exception, such as one from a null bundle, is swallowed and
                // nothing is logged.
                Double price = parameters.getDouble(EventController.EventParam.PRICE.toString());
                logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance("HKD"));
            } catch (Exception e) {}
            return;
        }

        //Drop params without a mapping
        if(parameters != null){
            // Keys are copied first so that removal doesn't change the set being iterated, and the
            // caller's bundle is trimmed in place. Example: {LEVEL, SCORE} keeps LEVEL and drops
            // SCORE. Kept keys keep their own names, since only the map's keys are checked.
            Set<String> keys = new HashSet<String>(parameters.keySet());
            for(String key : keys){
                if(eventParamMap.get(key) == null){
                    parameters.remove(key);
                }
            }
        }


        // Example: LOGIN is sent as "login", while an event with no entry is not sent at all.
        if (eventNameMap.get(eventName.toString()) != null) {
            logger.logEvent(eventNameMap.get(eventName.toString()), parameters);
        }
    }

    /**
     * Must be called from the host Activity's onActivityResult. It passes the result to
     * callbackManager, which triggers the login, invite and share handlers registered above. It
     * does nothing before init.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(!isInit){
            return;
        }
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
