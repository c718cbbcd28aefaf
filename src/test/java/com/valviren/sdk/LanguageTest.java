/*
 * Tests the SDK's language and its customer-service mail. setLang accepts only the exact codes
 * "zh" and "en", keeps the previous language otherwise, and SDK screens such as the offer wall's
 * empty-list text follow it. getNewConfiguration returns a configuration carrying the SDK locale
 * without touching the one passed in, and onActivityResume reapplies the SDK language after the
 * game resets the application's resources. contactCs is checked for the mail chooser's subject and
 * body, and for a non-cancelable alert when no mail app exists.
 */
package com.valviren.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LanguageTest extends SdkTestBase {
    private static String noOfferText() {
        // create() is enough to inflate the layout, whose text is resolved under the current
        // language.
        Activity wall = Robolectric.buildActivity(OfferWallActivity.class).create().get();
        return ((TextView) wall.findViewById(R.id.OfferWallNoListText)).getText().toString();
    }

    @Test
    public void setLangTakesOnlyZhAndEnAndScreensFollow() {
        assertTrue(TouchSdk.setLang(activity, "zh"));
        assertEquals("暂时没有任务，请稍后再来。", noOfferText());
        assertFalse(TouchSdk.setLang(activity, "fr"));
        // Matching is case-sensitive, so "EN" is refused.
        assertFalse(TouchSdk.setLang(activity, "EN"));
        assertFalse(TouchSdk.setLang(activity, null));
        // The refused calls leave the last accepted language in place.
        assertEquals("zh", TouchSdk.lang);
        assertTrue(TouchSdk.setLang(activity, "en"));
        assertEquals("No offers right now. Please check back later.", noOfferText());
    }

    @Test
    public void newConfigurationAndResumeApplyTheSdkLanguage() {
        TouchSdk.setLang(activity, "zh");
        Configuration game = new Configuration();
        game.locale = Locale.ENGLISH;
        assertEquals("zh", TouchSdk.getNewConfiguration(activity, game).locale.getLanguage());
        // The game's Configuration keeps its own locale, so the returned one is a separate object.
        assertEquals(Locale.ENGLISH, game.locale);

        // the game switches the application's resources back to its own language
        Resources res = RuntimeEnvironment.getApplication().getResources();
        res.updateConfiguration(game, res.getDisplayMetrics());
        // Resume reapplies "zh", so Language.show yields the Chinese OK text despite the English
        // resources.
        TouchSdk.onActivityResume(activity);
        assertEquals("好的", Language.show(R.string.btn_ok));
    }

    @Test
    public void contactCsOpensMailChooserWithDetails() throws Exception {
        // A logged-in user is needed because the body ends with the user id.
        if (!TouchSdk.isLoggedIn) login(activity);
        TouchSdk.setLang(activity, "en");
        // LinkedHashMap keeps insertion order, so level is listed before server in the body.
        Map<String, String> info = new LinkedHashMap<String, String>();
        info.put("level", "7");
        info.put("server", "eu");
        TouchSdk.contactCs(activity, info);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:cs@support.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("[TouchSdk] Support request 20"));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must begin with package, version code, version name and device id, and end with
        // the user id, each info entry as "key: value", a separator and the prompt line.
        assertTrue(text, text.startsWith("Package: com.valviren.sdk\nVersion code: 1\nVersion name: 1.0\nDevice ID: "
                + TouchSdk.getDeviceId(activity) + "\n"));
        assertTrue(text, text.endsWith("\nUser ID: " + TouchSdk.getCurrentUser().getUid()
                + "\nlevel: 7\nserver: eu\n----------\nPlease describe your problem here:\n"));
    }

    @Test
    public void contactCsWithoutMailAppShowsAlert() {
        TouchSdk.setLang(activity, "en");
        // Robolectric throws ActivityNotFoundException for an intent nothing resolves only when
        // asked to check; the chooser itself is then unresolved too.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // the game's label is a literal string, not a resource
        ApplicationInfo info = activity.getApplicationInfo();
        int labelRes = info.labelRes;
        // With labelRes 0 the label is taken from nonLocalizedLabel; both are restored afterwards
        // so later tests see the original label.
        info.labelRes = 0;
        info.nonLocalizedLabel = "Puzzle Game";
        TouchSdk.contactCs(activity, null);
        info.labelRes = labelRes;
        info.nonLocalizedLabel = null;

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No email app found. Please write to us at cs@support.example.",
                shadowOf(alert).getMessage().toString());
        // The alert cannot be dismissed by cancelling.
        assertFalse(shadowOf(alert).isCancelable());
    }
}
