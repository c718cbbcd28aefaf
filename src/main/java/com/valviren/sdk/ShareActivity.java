/*
 * Hosts the share flow and passes creation, activity results and back presses to ShareController's
 * static methods, with this activity as context. It closes at once if the SDK is not initialised.
 */
package com.valviren.sdk;

import android.content.Intent;
import android.os.Bundle;

public class ShareActivity extends TouchSdkBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!TouchSdk.isInit) {
            finish();
            return;
        }
        ShareController.onCreate(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ShareController.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The controller is notified only after the default back handling has run.
        ShareController.onBackPressed(this);
    }

}
