// Stand-in for the Facebook SDK's GraphRequest: answers the "me" request from the token and profile the login left.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "me" request. executeAsync answers on the main looper with the token's user: id, and name,
 * email and gender from the current profile when it is that user's.
 */
public class GraphRequest {
    /**
     * Gets the user's object, or null when the request had no token.
     */
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void executeAsync() {
        final JSONObject object = buildMe();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(object, new GraphResponse(object));
                }
            }
        });
    }

    private JSONObject buildMe() {
        if (accessToken == null) {
            return null;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("id", accessToken.getUserId());
            Profile profile = Profile.getCurrentProfile();
            if (profile != null && profile.getId().equals(accessToken.getUserId())) {
                object.putOpt("name", profile.getName());
                object.putOpt("email", profile.getEmail());
                object.putOpt("gender", profile.getGender());
            }
        } catch (JSONException e) {
            return null;
        }
        return object;
    }
}
