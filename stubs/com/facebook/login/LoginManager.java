// Stand-in for the Facebook SDK's LoginManager: starts the login screen for result and makes its user the current token and profile.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Login goes out as FacebookActivity started for result with the asked permissions. A RESULT_OK
 * intent carries the user's id, name and token (email and gender optional, the granted permissions
 * too: without them the asked ones count as granted). They become the current AccessToken, which
 * keeps what the same user granted before, and the current Profile.
 */
public class LoginManager {
    private static LoginManager instance;

    private List<String> requestedPermissions = new ArrayList<String>();

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(FacebookActivity.LOGIN_REQUEST_CODE, callback, new CallbackManager.ResultReader<LoginResult>() {
            @Override
            public LoginResult read(Intent data) {
                return readLogin(data);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        requestedPermissions = new ArrayList<String>(permissions);
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, FacebookActivity.LOGIN_REQUEST_CODE);
    }

    private LoginResult readLogin(Intent data) {
        String userId = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_USER_ID);
        String token = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_TOKEN);
        if (userId == null || token == null) {
            throw new FacebookException("The login result carries no user or token");
        }
        List<String> granted = data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS);
        Set<String> permissions = new HashSet<String>(granted != null ? granted : requestedPermissions);
        AccessToken previous = AccessToken.getCurrentAccessToken();
        if (previous != null && previous.getUserId().equals(userId)) {
            permissions.addAll(previous.getPermissions());
        }
        AccessToken accessToken = new AccessToken(token, userId, permissions);
        AccessToken.setCurrentAccessToken(accessToken);

        String name = data.getStringExtra(FacebookActivity.EXTRA_USER_NAME);
        Profile.setCurrentProfile(new Profile(userId, name == null ? "" : name,
                data.getStringExtra(FacebookActivity.EXTRA_EMAIL), data.getStringExtra(FacebookActivity.EXTRA_GENDER)));
        return new LoginResult(accessToken);
    }
}
