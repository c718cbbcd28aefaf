/*
 * Runs one share flow at a time across static state. shareMessage stores the caller's callback,
 * marks a share in progress, turns a local image path into a FileProvider content URI and opens
 * ShareActivity with the text as extras. onCreate, called from that activity, shows Facebook,
 * Twitter and Google+ rows for whichever are available, or goes straight to the system chooser
 * when none are. The Facebook callback, onActivityResult, a background tap or onBackPressed then
 * report to the stored callback, clear it and reset isSharing and sharingPlatform, so shareMessage
 * must run before onCreate.
 */
package com.valviren.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

public class ShareController {

    private static boolean isInit = false;
    /**
     * Set by shareMessage and cleared by each ending path; while it is true, new share requests
     * are refused at once.
     */
    private static boolean isSharing = false;

    /**
     * The target the user picked: "facebook", "twitter", "google", "other", or "" before a pick;
     * onActivityResult uses it to decide whether to forward results to FacebookController.
     */
    private static String sharingPlatform = "";
    /**
     * The caller's callback for the active share; it is nulled right after reporting so that no
     * later ending path reports a second time.
     */
    private static ShareCallback callback = null;

    private static String FACEBOOK_PACKAGENAME = "com.facebook.katana";
    private static String TWITTER_PACKAGENAME = "com.twitter.android";
    private static String GOOGLE_PLUS_PACKAGENAME = "com.google.android.apps.plus";

    public static void init() {
        if(isInit) return;
        isInit = true;
    }

    /**
     * imageUrl is read as a local file path; when non-empty it is rewritten to a content URI
     * before being passed on, and if that conversion throws, the original string is passed on
     * unchanged.
     */
    public static void shareMessage(Activity activity, String subject, String message, String link, String imageUrl, ShareCallback callback) {
        Log.v("Share");
        Log.v("Subject: " + subject);
        Log.v("Message: " + message);
        Log.v("Link: " + link);
        Log.v("ImageUrl: " + imageUrl);
        Log.v("PacakgeName: " + activity.getPackageName());

        // block multiple sharing request
        if(isSharing) {
            // Here callback is the parameter, which shadows the field, so the rejected caller gets
            // false while the in-progress share keeps its own stored callback.
            if(callback != null) callback.onFinished(false);
            return;
        }

        if(imageUrl != null && ! imageUrl.equals("")) {
            try {
                File f = new File(imageUrl);
                // The SDK's own package uses a fixed authority; any other host package gets its
                // package name plus ".provider", so the host must declare a FileProvider with that
                // authority or getUriForFile throws and the raw path is kept.
                String authority = activity.getPackageName().equals("com.valviren.sdk") ? "com.valviren.btttw.provider" : activity.getPackageName() + ".provider";
                imageUrl = FileProvider.getUriForFile(activity, authority, f).toString();
                Log.v("Content Url: " + imageUrl);
            } catch(Exception e) {
                Log.v("Fail to convert to content url");
                e.printStackTrace();
            }
        }

        // State is set before startActivity so ShareActivity's onCreate and later results see this
        // request's callback and a cleared platform.
        sharingPlatform = "";
        isSharing = true;
        // The class prefix is needed because the parameter named callback hides the static field.
        ShareController.callback = callback;

        Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra("subject", subject);
        intent.putExtra("message", message);
        intent.putExtra("link", link);
        intent.putExtra("imageUrl", imageUrl);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The three intents are built once here and captured by the click listeners below; link is
     * used only by the Facebook path.
     */
    static void onCreate(final Activity activity) {
        Bundle extras = activity.getIntent().getExtras();
        final String subject = extras.getString("subject");
        final String message = extras.getString("message");
        final String link = extras.getString("link");
        String shareLink = extras.getString("shareLink");
        final String imageUrl = extras.getString("imageUrl");

        final Intent twitterIntent = getTwitterShareIntent(subject, message, imageUrl);
        final Intent googlePlusIntent = getGooglePlusShareIntent(subject, message, imageUrl);
        final Intent otherIntent = getOtherShareIntent(subject, message, imageUrl);

        // Facebook needs both FacebookController to report itself available and its app to be
        // installed, while Twitter and Google+ count as available when their package-restricted
        // send intent resolves.
        boolean isFacebookAvailable = FacebookController.isAvailable() && Util.isAppInstalled(activity, FACEBOOK_PACKAGENAME);
        boolean isTwitterAvailable = Util.isIntentAvailable(activity, twitterIntent);
        boolean isGooglePlusAvailable = Util.isIntentAvailable(activity, googlePlusIntent);

        // others service only
        if(! isFacebookAvailable && ! isTwitterAvailable && ! isGooglePlusAvailable) {
            sharingPlatform = "other";
            activity.startActivityForResult(Intent.createChooser(otherIntent, "Share.."), TouchSdk.SHARE_RC);
            return;
        }

        activity.setContentView(R.layout.share);
        LinearLayout backgroundLayout = (LinearLayout) activity.findViewById(R.id.ShareBackground);
        LinearLayout facebookLayout = (LinearLayout) activity.findViewById(R.id.ShareFacebookLayout);
        LinearLayout twitterLayout = (LinearLayout) activity.findViewById(R.id.ShareTwitterLayout);
        LinearLayout googlePlusLayout = (LinearLayout) activity.findViewById(R.id.ShareGooglePlusLayout);
        ImageView facebookIV = (ImageView) activity.findViewById(R.id.ShareFacebookImage);
        ImageView twitterIV = (ImageView) activity.findViewById(R.id.ShareTwitterImage);
        ImageView googlePlusIV = (ImageView) activity.findViewById(R.id.ShareGooglePlusImage);
        TextView facebookTV = (TextView) activity.findViewById(R.id.ShareFacebookText);
        TextView twitterTV = (TextView) activity.findViewById(R.id.ShareTwitterText);
        TextView googlePlusTV = (TextView) activity.findViewById(R.id.ShareGooglePlusText);
        Button shareButton = (Button) activity.findViewById(R.id.ShareButton);

        // Each row shows the installed app's own icon and label; if the package lookup throws
        // NameNotFoundException, the row is hidden rather than left blank.
        if(isFacebookAvailable) {
            try {
                Drawable icon = activity.getPackageManager().getApplicationIcon(FACEBOOK_PACKAGENAME);
                facebookIV.setImageDrawable(icon);
                String appName = (String) activity.getPackageManager().getApplicationLabel(activity.getPackageManager().getApplicationInfo(FACEBOOK_PACKAGENAME, 0));
                facebookTV.setText(appName);
                facebookLayout.setVisibility(View.VISIBLE);
                facebookLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Setting "facebook" makes onActivityResult forward results to
                        // FacebookController; this Facebook callback then finishes the flow
                        // itself.
                        sharingPlatform = "facebook";
                        FacebookController.share(activity, subject, message, link, imageUrl, new Callback() {
                            @Override
                            public void onFinished(Object... object) {
                                // object[0] carries the success flag; on success a share_log
                                // request is sent with an empty JSON body and its response is
                                // ignored.
                                Boolean isComplete = (Boolean) object[0];
                                if(isComplete) {
                                    new API().request("share_log", new JSONObject(), new APICallback() {
                                        @Override
                                        public void onFinished(Object... object) {}
                                    });
                                    if(ShareController.callback != null) ShareController.callback.onFinished(true);
                                } else {
                                    if(ShareController.callback != null) ShareController.callback.onFinished(false);
                                }
                                // The callback is cleared only after it has been notified, which
                                // stops the background tap or back press from reporting again.
                                ShareController.callback = null;
                                isSharing = false;
                                sharingPlatform = "";
                                activity.finish();
                            }
                        });
                    }
                });
            } catch (PackageManager.NameNotFoundException e) {
                facebookLayout.setVisibility(View.GONE);
            }
        } else {
            facebookLayout.setVisibility(View.GONE);
        }

        if(isTwitterAvailable) {
            try {
                Drawable icon = activity.getPackageManager().getApplicationIcon(TWITTER_PACKAGENAME);
                twitterIV.setImageDrawable(icon);
                String appName = (String) activity.getPackageManager().getApplicationLabel(activity.getPackageManager().getApplicationInfo(TWITTER_PACKAGENAME, 0));
                twitterTV.setText(appName);
                twitterLayout.setVisibility(View.VISIBLE);
                twitterLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sharingPlatform = "twitter";
                        // The outcome returns through onActivityResult with SHARE_RC, where
                        // RESULT_OK is treated as success.
                        activity.startActivityForResult(twitterIntent, TouchSdk.SHARE_RC);
                    }
                });
            } catch (PackageManager.NameNotFoundException e) {
                twitterLayout.setVisibility(View.GONE);
            }
        } else {
            twitterLayout.setVisibility(View.GONE);
        }

        if(isGooglePlusAvailable) {
            try {
                Drawable icon = activity.getPackageManager().getApplicationIcon(GOOGLE_PLUS_PACKAGENAME);
                googlePlusIV.setImageDrawable(icon);
                String appName = (String) activity.getPackageManager().getApplicationLabel(activity.getPackageManager().getApplicationInfo(GOOGLE_PLUS_PACKAGENAME, 0));
                googlePlusTV.setText(appName);
                googlePlusLayout.setVisibility(View.VISIBLE);
                googlePlusLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sharingPlatform = "google";
                        activity.startActivityForResult(googlePlusIntent, TouchSdk.SHARE_RC);
                    }
                });
            } catch (PackageManager.NameNotFoundException e) {
                googlePlusLayout.setVisibility(View.GONE);
            }
        } else {
            googlePlusLayout.setVisibility(View.GONE);
        }

        // The Share button is wired whenever the layout is shown and opens the chooser over the
        // intent with no package set, so any send handler can be picked.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharingPlatform = "other";
                activity.startActivityForResult(Intent.createChooser(otherIntent, "Share.."), TouchSdk.SHARE_RC);
            }
        });

        // A tap on the background counts as a cancel: it reports false, resets the state and
        // closes the activity.
        backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ShareController.callback != null) ShareController.callback.onFinished(false);
                ShareController.callback = null;
                ShareController.isSharing = false;
                sharingPlatform = "";
                activity.finish();
            }
        });
    }

    /**
     * Outside the Facebook path, only SHARE_RC results end the flow; results with other request
     * codes are ignored and the share stays in progress. RESULT_OK reports true, and any other
     * result code, including a cancel, reports false.
     */
    static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.v("ShareController onActivityResult");
        if(sharingPlatform.equals("facebook")) {
            FacebookController.onActivityResult(requestCode, resultCode, data);
        } else {
            if(requestCode == TouchSdk.SHARE_RC) {
                if (resultCode == Activity.RESULT_OK) {
                    new API().request("share_log", new JSONObject(), new APICallback() {
                        @Override
                        public void onFinished(Object... object) {}
                    });
                    if(callback != null) callback.onFinished(true);
                } else {
                    if(callback != null) callback.onFinished(false);
                }
                callback = null;
                ShareController.isSharing = false;
                sharingPlatform = "";
                activity.finish();
            }
        }
    }

    /**
     * Reports a cancel and resets the shared state, but unlike the other ending paths it does not
     * call finish on the activity.
     */
    static void onBackPressed(Activity activity) {
        if(callback != null) callback.onFinished(false);
        callback = null;
        isSharing = false;
        sharingPlatform = "";
    }

    private static Intent getTwitterShareIntent(String subject, String message, String imageUrl) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setPackage(TWITTER_PACKAGENAME);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, message);
        // Lets the receiving app read the FileProvider content URI placed in EXTRA_STREAM.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if(imageUrl != null && ! imageUrl.equals("")) {
            i.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl));
            i.setType("image/*");
        } else {
            i.setType("text/plain");
        }

        return i;
    }

    /**
     * Same shape as the Twitter intent, but limited to the Google+ package.
     */
    private static Intent getGooglePlusShareIntent(String subject, String message, String imageUrl) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setPackage(GOOGLE_PLUS_PACKAGENAME);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, message);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if(imageUrl != null && ! imageUrl.equals("")) {
            i.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl));
            i.setType("image/*");
        } else {
            i.setType("text/plain");
        }

        return i;
    }

    /**
     * No package is set, so the chooser built from this intent lists every app that handles
     * ACTION_SEND for the chosen type.
     */
    private static Intent getOtherShareIntent(String subject, String message, String imageUrl) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, message);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if(imageUrl != null && ! imageUrl.equals("")) {
            i.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl));
            i.setType("image/*");
        } else {
            i.setType("text/plain");
        }

        return i;
    }

}
