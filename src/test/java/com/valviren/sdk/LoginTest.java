package com.valviren.sdk;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class LoginTest extends SdkTestBase {
    @Test
    public void firstLoginCreatesTheDeviceUser() throws Exception {
        TouchUser user = login(activity);
        assertNotNull(user.getUid());
        assertEquals(user, TouchSdk.getCurrentUser());
    }

    @Test
    public void logoutThenLoginGivesTheSameDeviceUser() throws Exception {
        String uid = TouchSdk.isLoggedIn ? TouchSdk.getCurrentUser().getUid() : login(activity).getUid();
        TouchSdk.logout(activity);
        assertEquals(uid, login(activity).getUid());
    }
}
