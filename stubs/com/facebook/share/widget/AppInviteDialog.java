// Stand-in for the Facebook SDK's AppInviteDialog: starts the invite screen for result with the app link.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;

/**
 * show starts FacebookActivity for result with the app link and preview image; a RESULT_OK comes
 * back to the registered callback as a Result holding the result's extras.
 */
public class AppInviteDialog {
    /**
     * A finished invite: the extras of its result (such as "didComplete").
     */
    public static final class Result {
        private final Bundle data;

        public Result(Bundle data) {
            this.data = data;
        }

        public Bundle getData() {
            return data;
        }
    }

    public AppInviteDialog(Activity activity) {
    }

    /**
     * Invites can be sent once the SDK is initialised.
     */
    public static boolean canShow() {
        return FacebookSdk.isInitialized();
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.registerCallback(FacebookActivity.INVITE_REQUEST_CODE, callback, new CallbackManager.ResultReader<Result>() {
            @Override
            public Result read(Intent data) {
                Bundle extras = data == null ? null : data.getExtras();
                return new Result(extras == null ? new Bundle() : extras);
            }
        });
    }

    public static void show(Activity activity, AppInviteContent content) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putExtra(FacebookActivity.EXTRA_APP_LINK_URL, content.getApplinkUrl());
        intent.putExtra(FacebookActivity.EXTRA_PREVIEW_IMAGE_URL, content.getPreviewImageUrl());
        activity.startActivityForResult(intent, FacebookActivity.INVITE_REQUEST_CODE);
    }
}
