// Stand-in for the Facebook SDK's login (a sign-in service): opens the stand-in login screen, an
// Activity with action com.facebook.LOGIN, and takes its answer.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Date;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static final long DEFAULT_EXPIRES_IN = 60L * 24 * 60 * 60;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(
            CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
            (resultCode, data) -> CallbackManagerImpl.answer(resultCode, data, callback, this::signIn));
    }

    /**
     * The login screen answers with the string extras access_token, user (the profile as JSON)
     * and optionally expires_in (seconds).
     */
    private LoginResult signIn(Intent data) {
        String expiresIn = data.getStringExtra("expires_in");
        long seconds = expiresIn == null ? DEFAULT_EXPIRES_IN : Long.parseLong(expiresIn);
        AccessToken token = new AccessToken(data.getStringExtra("access_token"),
            new Date(System.currentTimeMillis() + seconds * 1000));
        try {
            GraphRequest.users.put(token.getToken(), new JSONObject(data.getStringExtra("user")));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        AccessToken.setCurrentAccessToken(token);
        // The result holds only the token; the SDK's LoginResult also carries the granted and
        // denied permission sets.
        return new LoginResult(token);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent("com.facebook.LOGIN")
                .putExtra("permissions", permissions.toArray(new String[0])),
            CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    /**
     * Clears only the current token here, while the SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
