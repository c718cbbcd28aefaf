/*
 * A minimal host activity. onCreate calls TouchSdk.init with a fixed app key, secret and language,
 * and a listener that sets ready and prints each event it receives. Every other lifecycle
 * callback, and onActivityResult, is forwarded to the matching TouchSdk static method after the
 * super call. ExampleRunner polls ready to learn that init has finished.
 */
package com.valviren.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valviren.sdk.NetworkSignal;
import com.valviren.sdk.TouchSdk;
import com.valviren.sdk.TouchSdkListener;

/**
 * A game's part only: inits the SDK and forwards its lifecycle to it.
 */
public class GameActivity extends Activity {
    public static final String APP_KEY = "demo-app-key";
    public static final String SECRET = "demo-secret";

    /**
     * Package-private so ExampleRunner in the same package can poll it. Only onReady sets it, and
     * nothing resets it to false.
     */
    boolean ready = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The anonymous listener captures this activity, so ready in onReady is this instance's
        // field.
        TouchSdk.init(this, APP_KEY, SECRET, "en", new TouchSdkListener() {
            @Override
            public void onReady() {
                ready = true;
                System.out.println("game: TouchSdk ready");
            }

            @Override
            public void onBatteryLevelChange(int level) {
                System.out.println("game: battery " + level);
            }

            @Override
            public void onNetworkSignalChange(NetworkSignal signal) {
                System.out.println("game: network " + signal.getType() + " " + signal.getLevel());
            }

            @Override
            public void onAddCurrency(int amount) {
                System.out.println("game: add currency " + amount);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        TouchSdk.onActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TouchSdk.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TouchSdk.onActivityPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TouchSdk.onActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TouchSdk.onActivityDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded without filtering on requestCode, so TouchSdk sees the results
        // of all activities started from this one.
        TouchSdk.onActivityResult(this, requestCode, resultCode, data);
    }
}
