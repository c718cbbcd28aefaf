/*
 * Re-registers the push token with the server each time Firebase reports a refreshed token.
 */
package com.valviren.sdk;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService{
    @Override
    public void onTokenRefresh() {
        FirebaseController.updateToken();
    }
}
