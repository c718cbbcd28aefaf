/*
 * Drives TouchSdk.shareMessage from the host activity and checks where each share leads: whether a
 * ShareActivity starts, which chooser intent it opens, which social app rows it shows, and the
 * boolean each share hands its callback. The share helper catches the intent the SDK started,
 * clears it, and builds the ShareActivity from that intent so a test can click in it, press back
 * or feed it a result. JUnit makes a new instance for each test, so answers holds only that test's
 * callbacks. The backend keeps what it received during earlier tests, so counts are read before
 * acting and compared after.
 */
package com.valviren.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends SdkTestBase {
    /**
     * Each onShare result, in the order the callbacks arrive; the tests compare the whole list, so
     * a callback fired twice or not at all fails them.
     */
    final List<Boolean> answers = new ArrayList<>();

    /** Shares, and opens the ShareActivity that the share started (null when none started). */
    Activity share(String imageUrl) {
        TouchSdk.shareMessage(activity, "Subject", "Come and play", "http://example.com/game", imageUrl, new ShareCallback() {
            @Override
            public void onShare(boolean result) {
                answers.add(result);
            }
        });
        // Takes the intent the SDK started during shareMessage, if any, without waiting, so the
        // tests only see an activity that the SDK starts synchronously.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Cleared so that a second share in the same test sees only the intent that it started,
        // not the one left over from the first.
        shadowOf(activity).clearNextStartedActivities();
        // No ShareActivity was started, as in the test that shares again while the first
        // ShareActivity is still open.
        if (started == null) {
            return null;
        }
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        // Built from the started intent so the ShareActivity gets the extras the SDK put on it.
        return Robolectric.buildActivity(ShareActivity.class, started).setup().get();
    }

    @Test
    public void withoutSocialAppsTheChooserOpensAndOkAnswersTrue() throws Exception {
        // An empty file is enough: the test checks only how its path reaches the send intent, not
        // what the file holds.
        File image = new File(activity.getFilesDir(), "shot.png");
        new FileOutputStream(image).close();
        Activity shareActivity = share(image.getAbsolutePath());
        // No social app is installed in this test, so the ShareActivity is expected to open the
        // system chooser for a result right away, under TouchSdk.SHARE_RC.
        ShadowActivity.IntentForResult chooser = shadowOf(shareActivity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(TouchSdk.SHARE_RC, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Come and play", send.getStringExtra(Intent.EXTRA_TEXT));
        // The image is expected as a content URI through the app's provider, ending in the file's
        // name under the files directory, not as a raw file path.
        assertEquals(Uri.parse("content://com.valviren.btttw.provider/files/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Baseline count, since share_log requests from earlier tests in this class stay on the
        // server.
        int logged = server.received("share_log").size();
        // RESULT_OK from the chooser must answer true, finish the ShareActivity and send exactly
        // one share_log request.
        shadowOf(shareActivity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(true), answers);
        assertTrue(shareActivity.isFinishing());
        waitFor(() -> server.received("share_log").size() == logged + 1);
    }

    @Test
    public void anInstalledFacebookAppIsListedAndABackgroundTapAnswersFalse() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        facebook.applicationInfo.nonLocalizedLabel = "Facebook";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        shadowOf(activity.getPackageManager()).setApplicationIcon(facebook.packageName, new ColorDrawable(Color.BLUE));

        Activity shareActivity = share(null);
        // With an app row to show, the ShareActivity waits for a tap instead of opening the
        // chooser.
        assertNull(shadowOf(shareActivity).getNextStartedActivityForResult());
        assertEquals(View.VISIBLE, shareActivity.findViewById(R.id.ShareFacebookLayout).getVisibility());
        assertEquals("Facebook", ((TextView) shareActivity.findViewById(R.id.ShareFacebookText)).getText().toString());
        assertEquals(View.GONE, shareActivity.findViewById(R.id.ShareTwitterLayout).getVisibility());

        // A second share while this ShareActivity is open starts nothing and answers false at
        // once; that false is the first entry in answers.
        assertNull(share(null));
        assertEquals(Arrays.asList(false), answers);

        // Tapping the background cancels the first share: a second false, and the activity
        // finishes.
        shareActivity.findViewById(R.id.ShareBackground).performClick();
        assertEquals(Arrays.asList(false, false), answers);
        assertTrue(shareActivity.isFinishing());
    }

    @Test
    public void backAnswersFalseAndReleasesTheShare() {
        // Back must answer false and free the share: the next share call then starts a new
        // ShareActivity, which a still-open share would prevent, as the previous test shows.
        share(null).onBackPressed();
        assertEquals(Arrays.asList(false), answers);

        Activity next = share(null);
        ShadowActivity.IntentForResult chooser = shadowOf(next).getNextStartedActivityForResult();
        // A cancelled chooser answers false, just as back did.
        shadowOf(next).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(false, false), answers);
    }
}
