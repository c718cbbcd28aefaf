/*
 * Checks TouchSdk.init in a plain Robolectric runner: a null or empty key or secret, or a null
 * listener, makes it return false without initializing, the first complete call returns true, and
 * a repeated call returns false.
 */
package com.valviren.sdk;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    @Test
    public void initRefusesMissingArgumentsAndRunsOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TouchSdkListener listener = SdkTestBase.listener;
        assertFalse(TouchSdk.init(activity, null, "s", "en", listener));
        assertFalse(TouchSdk.init(activity, "", "s", "en", listener));
        assertFalse(TouchSdk.init(activity, "k", "", "en", listener));
        assertFalse(TouchSdk.init(activity, "k", "s", "en", null));
        // The refused calls must leave the SDK uninitialized, so the next call still counts as the
        // first.
        assertFalse(TouchSdk.isInit);
        assertTrue(TouchSdk.init(activity, "k", "s", "en", listener));
        assertFalse(TouchSdk.init(activity, "k", "s", "en", listener));
    }
}
