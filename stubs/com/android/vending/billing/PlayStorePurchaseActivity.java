// Stand-in for the Play Store's purchase screen: an unpaid store, so every purchase is cancelled.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The screen a BUY_INTENT of {@link PlayStoreBillingService} opens; it answers "user cancelled" at once.
 */
public class PlayStorePurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("RESPONSE_CODE", PlayStoreBillingService.RESULT_USER_CANCELED);
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
