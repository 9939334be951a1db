// Stand-in for the Facebook SDK's entry point: no network; it keeps the SDK's switches.
package com.facebook;

import android.content.Context;
import android.util.Log;

import com.facebook.internal.CallbackManagerImpl;

public final class FacebookSdk {
    private static final String TAG = "FacebookSdk";
    private static boolean autoLogAppEventsEnabled;
    private static boolean advertiserIDCollectionEnabled;

    private FacebookSdk() {
    }

    /**
     * Does nothing in this stub, unlike the Facebook SDK, which sets up the SDK and reads the
     * app's settings here.
     */
    public static void sdkInitialize(Context context) {
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
        Log.i(TAG, "autoLogAppEventsEnabled " + enabled);
    }

    public static boolean getAutoLogAppEventsEnabled() {
        return autoLogAppEventsEnabled;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIDCollectionEnabled = enabled;
        Log.i(TAG, "advertiserIDCollectionEnabled " + enabled);
    }

    public static boolean getAdvertiserIDCollectionEnabled() {
        return advertiserIDCollectionEnabled;
    }

    /** True exactly for the request codes that the SDK's screens are opened with. */
    public static boolean isFacebookRequestCode(int requestCode) {
        for (CallbackManagerImpl.RequestCodeOffset offset : CallbackManagerImpl.RequestCodeOffset.values()) {
            if (offset.toRequestCode() == requestCode) {
                return true;
            }
        }
        return false;
    }
}
