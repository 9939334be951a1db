/*
 * Checks that the hook's onCreate turns on both SDK switches, logs app activation, and registers a
 * login callback with the proxy's callback manager that answers a pending login.
 */
package com.jallavel.snplugin.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends StartedPlugin {
    @Test
    public void onCreateSetsUpWhatTheModuleUses() throws Exception {
        assertTrue(FacebookSdk.getAutoLogAppEventsEnabled());
        assertTrue(FacebookSdk.getAdvertiserIDCollectionEnabled());
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").get(0).msg.startsWith("activateApp"));

        exec("login");
        // The cancel is handed straight to FacebookProxy's callback manager, with no host result
        // line, so the answer proves the callback was registered there.
        FacebookProxy.proxy.callbackManager.onActivityResult(
            CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_CANCELED, null);
        assertEquals("取消", answer("login").getString("errMsg"));
    }
}
