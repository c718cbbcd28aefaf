/*
 * Each operation builds a small JSON payload, sends it through API.request and reads result and
 * data from the parsed reply. login sends the kept uid and token as user_login, keeps the returned
 * user with setUser, logs LOGIN and, for new users, SIGN_UP, and only then calls back; any failure
 * loops through a blocking error dialog. fetchUserByNetworkUser looks up the TouchUser bound to a
 * network account, while bind and unbind change that binding and report a Boolean.
 */
package com.valviren.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in the SDK's own user and binds social network accounts to it. The user the next login
 * uses is kept in the default SharedPreferences.
 */
public class LoginController {

    /**
     * Nothing to prepare: the kept user is read from the default SharedPreferences at each login.
     */
    public static void init(Activity activity) {
    }

    /**
     * Keeps the user for the next login; null forgets it, so the next login gets the device's
     * own user.
     */
    public static void setUser(Activity activity, TouchUser user) {
        // Empty strings stand for no user, and login sends them unchanged. commit writes
        // synchronously, so a login started right after this sees the new values.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("loginUid", user == null ? "" : user.getUid())
                .putString("loginToken", user == null ? "" : user.getToken())
                .commit();
    }

    /**
     * The callback gets the TouchUser. A failure shows a non-cancelable error dialog whose confirm
     * tries again, so the callback waits until a login succeeds.
     */
    public static void login(final Activity activity, final Callback callback) {
        // retry is an extra method on the anonymous Runnable, callable only from inside it. Its
        // button calls run on the same object, so each retry reads the kept uid and token again.
        Runnable r = new Runnable() {
            public void retry() {
                // Retries have no limit: each failed attempt shows one new dialog, and the dialog
                // needs a live activity.
                new AlertDialog.Builder(activity)
                        .setMessage(Language.show(R.string.alert_message_connection_error))
                        .setTitle(Language.show(R.string.alert_title_error))
                        .setPositiveButton(Language.show(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                run();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }

            @Override
            public void run() {
                try {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                    JSONObject json = new JSONObject();
                    json.put("uid", settings.getString("loginUid", ""));
                    json.put("token", settings.getString("loginToken", ""));
                    new API().request("user_login", json, new APICallback() {
                        @Override
                        public void onFinished(Object... object) {
                            JSONObject json = (JSONObject) object[0];
                            try {
                                // A result of false, a missing key or a non-object data all lead
                                // to retry. For example, a reply of {result:false,
                                // resultCode:connection_error, data:{}} is retried.
                                boolean result = json.getBoolean("result");
                                JSONObject data = json.getJSONObject("data");

                                if (result) {
                                    TouchUser user = new TouchUser(data.getString("uid"), data.getString("token"));
                                    // Only text equal to true marks a new user; any other value
                                    // counts as not new.
                                    boolean isNew = data.getString("is_new").equals("true");
                                    // The user is stored before the callback runs, so later logins
                                    // reuse this uid and token even if the callback throws.
                                    setUser(activity, user);
                                    EventController.logEvent(EventController.EventName.LOGIN);
                                    if (isNew) {
                                        EventController.logEvent(EventController.EventName.SIGN_UP);
                                    }
                                    // The callback runs only on success. Because only one attempt
                                    // is in flight and a success shows no dialog, it runs at most
                                    // once per login call.
                                    callback.onFinished(user);
                                } else {
                                    retry();
                                }
                            } catch (JSONException e) {
                                retry();
                            }
                        }
                    });
                } catch (JSONException e) {
                    // Building the request JSON failed; this is retried the same way as a failed
                    // reply.
                    retry();
                }
            }
        };
        // The first attempt starts at once on the caller's thread.
        r.run();
    }

    /**
     * The callback gets (true, the bound TouchUser or null when none is bound), or (false, null)
     * when the request fails.
     */
    public static void fetchUserByNetworkUser(Activity activity, NetworkUser networkUser, final FetchUserByGoogleGameUserCallback callback) {
        // The network name, id and token all come from networkUser, so the lookup is not tied to
        // any one network.
        try {
            JSONObject json = new JSONObject();
            json.put("network", networkUser.getNetwork());
            json.put("network_id", networkUser.getId());
            json.put("token", networkUser.getToken());
            new API().request("user_get_by_network_user", json, new APICallback() {
                @Override
                public void onFinished(Object... object) {
                    JSONObject json = (JSONObject) object[0];
                    try {
                        boolean result = json.getBoolean("result");
                        JSONObject data = json.getJSONObject("data");

                        if (result) {
                            JSONObject user = data.getJSONObject("user");
                            TouchUser touchUser = null;
                            // An empty user object means nothing is bound and gives (true, null);
                            // a missing user key throws and gives (false, null) instead.
                            if (user.length() > 0) {
                                touchUser = new TouchUser(user.getString("uid"), user.getString("token"));
                            }
                            callback.onFinished(true, touchUser);
                        } else {
                            callback.onFinished(false, null);
                        }
                    } catch (JSONException e) {
                        callback.onFinished(false, null);
                    }
                }
            });
        } catch (JSONException e) {
            callback.onFinished(false, null);
        }
    }

    /**
     * Sends the name as well as the id and token. The callback receives only whether result was
     * true.
     */
    public static void bind(Activity activity, NetworkUser networkUser, final BindNetworkUserCallback callback) {
        try {
            JSONObject json = new JSONObject();
            json.put("network", networkUser.getNetwork());
            json.put("network_id", networkUser.getId());
            json.put("name", networkUser.getName());
            json.put("token", networkUser.getToken());
            new API().request("user_bind", json, new APICallback() {
                @Override
                public void onFinished(Object... object) {
                    callback.onFinished(isSuccess((JSONObject) object[0]));
                }
            });
        } catch (JSONException e) {
            callback.onFinished(false);
        }
    }

    /**
     * Only the network name goes in data; the user it applies to rests on the uid and token that
     * API.request adds to every envelope.
     */
    public static void unbind(Activity activity, String network, final UnbindNetworkUserCallback callback) {
        try {
            JSONObject json = new JSONObject();
            json.put("network", network);
            new API().request("user_unbind", json, new APICallback() {
                @Override
                public void onFinished(Object... object) {
                    callback.onFinished(isSuccess((JSONObject) object[0]));
                }
            });
        } catch (JSONException e) {
            callback.onFinished(false);
        }
    }

    /**
     * A missing result key, or one that cannot be read as a boolean, gives false instead of
     * throwing.
     */
    private static boolean isSuccess(JSONObject json) {
        try {
            return json.getBoolean("result");
        } catch (JSONException e) {
            return false;
        }
    }
}
