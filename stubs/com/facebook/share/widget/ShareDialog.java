// Stand-in for the Facebook SDK's ShareDialog: starts the share screen for result with the link.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * show starts FacebookActivity for result with the link; a RESULT_OK comes back to the registered
 * callback as a Sharer.Result with the post id the result carried.
 */
public class ShareDialog {
    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(FacebookActivity.SHARE_REQUEST_CODE, callback, new CallbackManager.ResultReader<Sharer.Result>() {
            @Override
            public Sharer.Result read(Intent data) {
                return new Sharer.Result(data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_POST_ID));
            }
        });
    }

    public static void show(Activity activity, ShareLinkContent content) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        Uri contentUrl = content.getContentUrl();
        intent.putExtra(FacebookActivity.EXTRA_CONTENT_URL, contentUrl == null ? null : contentUrl.toString());
        activity.startActivityForResult(intent, FacebookActivity.SHARE_REQUEST_CODE);
    }
}
