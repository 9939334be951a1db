/*
 * Initialises the Facebook SDK when the application is created and holds the state it shares with
 * FacebookModule: the callback manager that receives activity results, and the pending login
 * callback with its requested fields. onCreate stores this instance in the static proxy field,
 * enables automatic event logging and advertiser ID collection, activates app events and registers
 * a login callback. After a successful login it requests the user's profile and answers the
 * pending JavaScript callback. Cancel, error and a delivered profile each clear the pending state
 * so that a later login can register again.
 */
package com.jallavel.snplugin.facebook;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.json.JSONObject;

public class FacebookProxy implements UniAppHookProxy  {
    private static final String TAG = "FacebookProxy";

    /**
     * A static handle read by FacebookModule; it is assigned only in onCreate, so the module
     * depends on that hook having run.
     */
    static FacebookProxy proxy;

    /**
     * Package-private so that FacebookModule can forward activity results here and set
     * loginCallback and loginFields directly.
     */
    CallbackManager callbackManager;
    UniJSCallback loginCallback;
    String loginFields;

    @Override
    public void onCreate(Application application) {
        proxy = this;
        FacebookSdk.sdkInitialize(application);
        FacebookSdk.setAutoLogAppEventsEnabled(true); // Set the auto logging of app events
        FacebookSdk.setAdvertiserIDCollectionEnabled(true); // Set the advertiser ID collection
        AppEventsLogger.activateApp(application); // Activating App Events
        callbackManager = CallbackManager.Factory.create();
        // Registered on the LoginManager singleton in onCreate, and handles the logins that
        // FacebookModule starts.
        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // The profile is fetched with the new token from the login result, and the
                    // answer has the same shape as getUserInfo: userId replaces id, and token and
                    // photo are added.
                    GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject me,
                                                    GraphResponse response) {
                                if (me != null) {
                                    try {
                                        // With no pending callback the profile is still fetched,
                                        // but it is discarded.
                                        if (loginCallback != null) {
                                            com.alibaba.fastjson.JSONObject res = new com.alibaba.fastjson.JSONObject();
                                            res.put("result", true);
                                            com.alibaba.fastjson.JSONObject data = JSON
                                                .parseObject(me.toString());
                                            data.put("token", loginResult.getAccessToken().getToken());
                                            if (data.containsKey("id")) {
                                                data.put("userId", data.getString("id"));
                                                data.remove("id");
                                            }
                                            if (me.has("picture")) {
                                                data.put("photo",
                                                    me.optJSONObject("picture").optJSONObject("data").optString("url"));
                                            }
                                            res.put("data", data);
                                            loginCallback.invoke(res);
                                        }
                                        // Cleared once a profile arrives, so the next login can
                                        // register its callback and fields.
                                        loginFields = null;
                                        loginCallback = null;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // No profile: the pending login fails and is freed, as on error.
                                    onError(new FacebookException(String.valueOf(response.getError())));
                                }
                            }
                        });
                    Bundle parameters = new Bundle();
                    // Uses the fields stored by loginWithParams, or the default list when login()
                    // was used and none were stored.
                    parameters.putString("fields", TextUtils.isEmpty(loginFields) ?
                        "id, name, email, gender, birthday, picture" : loginFields);
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onCancel() {
                    // Cancel reports result false, and the pending state is cleared even when no
                    // callback was waiting.
                    if (loginCallback != null) {
                        com.alibaba.fastjson.JSONObject res = new com.alibaba.fastjson.JSONObject();
                        res.put("result", false);
                        res.put("errMsg", "取消");
                        loginCallback.invoke(res);
                    }
                    loginFields = null;
                    loginCallback = null;
                }

                @Override
                public void onError(FacebookException error) {
                    // Also reached from the profile request's failure branch, so errMsgDetail may
                    // hold a Graph error rather than a login error.
                    if (loginCallback != null) {
                        com.alibaba.fastjson.JSONObject res = new com.alibaba.fastjson.JSONObject();
                        res.put("result", false);
                        res.put("errMsg", "登录错误");
                        res.put("errMsgDetail", error.getMessage());
                        loginCallback.invoke(res);
                    }
                    loginFields = null;
                    loginCallback = null;
                }
            });
    }

    /**
     * onCreate's setup, including the assignment of proxy, is not repeated for a subprocess.
     */
    @Override
    public void onSubProcessCreate(Application application) {
    }

}
