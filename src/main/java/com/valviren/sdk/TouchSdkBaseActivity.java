package com.valviren.sdk;

import android.app.Activity;

/**
 * The base of every screen of the SDK.
 */
public class TouchSdkBaseActivity extends Activity {
}
