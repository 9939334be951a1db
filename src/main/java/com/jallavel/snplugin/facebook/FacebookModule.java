/*
 * Exposes Facebook login, profile lookup, logout, sharing, app-event logging, deferred app-link
 * fetching and key-hash reporting to JavaScript, and answers each call through a callback with a
 * JSON object. Login and sharing are asynchronous: the module starts the SDK flow, and the results
 * come back through onActivityResult, which forwards them to the callback manager held by the
 * shared FacebookProxy instance. A login callback is parked on that proxy and answered by the
 * proxy's login handlers after a profile request, while share callbacks are registered on each new
 * dialog. The sharing flag links share() to onActivityResult, and the event logger is created
 * lazily and dropped on teardown.
 */
package com.jallavel.snplugin.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * Most methods read FacebookProxy.proxy, so the proxy's onCreate must have run before those calls
 * reach this module.
 */
public class FacebookModule extends UniDestroyableModule {
    private static final String TAG = "FacebookModule";
    /**
     * The default read permissions for login(); loginWithParams builds its own list from the
     * caller's options instead.
     */
    private static final List permissions = Arrays.asList("email","user_photos", "user_gender", "user_birthday", "public_profile");
    /**
     * Created on the first logEvent call and reset to null by both teardown hooks, so the next
     * logEvent builds a fresh logger from the current context.
     */
    private AppEventsLogger logger;
    /**
     * 当前是否在执行分享
     */
    private boolean sharing = false;

    /**
     * Reports the app's signing-key hashes, one entry per signature, as code 0 with a keyHash
     * array, or code -1 with the exception message.
     */
    @UniJSMethod
    public void getKeyHash(final UniJSCallback callback) {
        try {
            Context context = mUniSDKInstance.getContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            final JSONArray keyHash = new JSONArray();
            // Each hash is the SHA-1 digest of the certificate bytes, Base64-encoded; the replace
            // strips the line break that Base64.DEFAULT appends, so each entry is a single token.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                keyHash.add(Base64.encodeToString(md.digest(), Base64.DEFAULT).replace("\n", ""));
            }
            callback.invoke(new JSONObject() {
                {
                    put("code", 0);
                    put("keyHash", keyHash);
                }
            });
        } catch (Exception e) {
            // Any failure, such as a missing package or digest algorithm, is reported as code -1
            // rather than thrown to JavaScript.
            callback.invoke(new JSONObject() {{
                put("code", -1);
                put("msg", e.getMessage());
            }});
        }
    }

    /**
     * Starts a login with the default permissions; the outcome arrives later through the proxy's
     * login handlers, not from this method.
     */
    @UniJSMethod
    public void login(UniJSCallback loginCallback) {
        try {
            LoginManager.getInstance().logInWithReadPermissions((Activity) mUniSDKInstance.getContext(), permissions);
        } catch (Exception e) {
            // If starting the flow fails, for example because the context is not an Activity, the
            // error is only logged and the callback is still parked.
            Log.e(TAG, e.getMessage(), e);
        }
        // A callback is stored only when none is pending; the proxy clears it after cancel, error
        // or a delivered profile, so while a login is pending a newer callback is not stored.
        if (loginCallback != null && FacebookProxy.proxy.loginCallback == null) {
            FacebookProxy.proxy.loginCallback = loginCallback;
        }
    }

    /**
     * Validates the options, skips the login when a live token exists, and otherwise logs in with
     * the caller's permissions and profile fields.
     */
    @UniJSMethod
    public void loginWithParams(JSONObject options, UniJSCallback loginCallback) {
        // 检查参数
        if (!options.containsKey("permissions")) {
            loginCallback.invoke(new JSONObject() {{
                put("result", false);
                put("errMsg", "缺少permissions参数");
            }});
            return;
        }
        if (!options.containsKey("fields")) {
            loginCallback.invoke(new JSONObject() {{
                put("result", false);
                put("errMsg", "缺少fields参数");
            }});
            return;
        }
        // With a live token the profile is fetched directly using the same options, so fields
        // applies on both paths.
        if (isLoggedInSync()) {
            // 已经登录直接获取用户信息
            getUserInfo(options, loginCallback);
            return;
        }
        // 执行登录
        try {
            JSONArray _permissions = options.getJSONArray("permissions");
            List<String> permissions = new ArrayList<>();
            for (int i = 0; i < _permissions.size(); i++) {
                // Each entry is turned into text with toString, so non-string entries are passed
                // in their text form.
                permissions.add(_permissions.get(i).toString());
            }
            LoginManager.getInstance().logInWithReadPermissions((Activity) mUniSDKInstance.getContext(), permissions);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        if (loginCallback != null && FacebookProxy.proxy.loginCallback == null) {
            // The fields are stored next to the callback so the proxy's onSuccess requests exactly
            // these; both are set only when no login is pending.
            FacebookProxy.proxy.loginFields = options.getString("fields");
            FacebookProxy.proxy.loginCallback = loginCallback;
        }
    }

    /**
     * Fetches the current user's profile from the Graph API and answers with result true and the
     * reshaped data, or result false with an error message.
     */
    @UniJSMethod
    public void getUserInfo(JSONObject options, final UniJSCallback callback) {
        if (!isLoggedInSync()) {
            callback.invoke(new JSONObject() {{
                put("result", false);
                put("errMsg", "未登录");
            }});
            return;
        }
        // The token captured here supplies data.token, even if the current token changes before
        // the response arrives.
        final AccessToken token = AccessToken.getCurrentAccessToken();
        GraphRequest request = GraphRequest.newMeRequest(
                token, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(org.json.JSONObject me,
                                            GraphResponse response) {
                        // When the Graph call yields no object, the callback reports result
                        // false with the response's error.
                        if (me != null) {
                            try {
                                JSONObject res = new JSONObject();
                                res.put("result", true);
                                // The Graph result is copied into a fastjson object and reshaped:
                                // the token is added and id is renamed userId, so
                                // {"id":"42","name":"A"} becomes an object with name A, userId 42
                                // and the token.
                                JSONObject data = JSON.parseObject(me.toString());
                                data.put("token", token.getToken());
                                if (data.containsKey("id")) {
                                    data.put("userId", data.getString("id"));
                                    data.remove("id");
                                }
                                // The nested picture.data.url is flattened into photo; the
                                // original picture object also stays in data.
                                if (me.has("picture")) {
                                    data.put("photo",
                                            me.optJSONObject("picture").optJSONObject("data").optString("url"));
                                }
                                res.put("data", data);
                                callback.invoke(res);
                            } catch (Exception e) {
                                e.printStackTrace();
                                JSONObject res = new JSONObject();
                                res.put("result", false);
                                res.put("errMsg", e.getMessage());
                                callback.invoke(res);
                            }
                        } else {
                            JSONObject res = new JSONObject();
                            res.put("result", false);
                            res.put("errMsg", String.valueOf(response.getError()));
                            callback.invoke(res);
                        }
                    }
                });
        Bundle parameters = new Bundle();
        String fields = options.getString("fields");
        // A fields option that is empty or absent falls back to the default list, which includes
        // the picture.
        parameters.putString("fields", TextUtils.isEmpty(fields) ?
                "id, name, email, gender, birthday, picture" : fields);
        request.setParameters(parameters);
        request.executeAsync();
    }


    @UniJSMethod
    public void logout(final UniJSCallback callback) {
        final JSONObject object = new JSONObject();
        object.put("result", true);
        // 已经退出
        if (AccessToken.getCurrentAccessToken() == null) {
            callback.invoke(object);
            return;
        }
        // The app's permissions are revoked with a DELETE on /me/permissions first; the local
        // logOut runs in its completion handler whatever the response, and the callback reports
        // result true.
        new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/me/permissions/",
                null,
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        LoginManager.getInstance().logOut();
                        callback.invoke(object);
                    }
                }
        ).executeAsync();
    }

    /**
     * Answers with a bare boolean rather than a JSON object like the other results; an expired
     * token counts as logged out.
     */
    @UniJSMethod
    public void isLoggedIn(UniJSCallback callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        callback.invoke(accessToken != null && !accessToken.isExpired());
    }

    /**
     * Returns its value directly instead of through a callback, and is also used by
     * loginWithParams and getUserInfo to choose their path.
     */
    @UniJSMethod( uiThread = false)
    public boolean isLoggedInSync() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && !accessToken.isExpired();
    }

    @UniJSMethod
    public void share(JSONObject data, final UniJSCallback callback) {
        Activity activity = (Activity) mUniSDKInstance.getContext();
        // getIntValue yields 0 when type is absent, so a call without a type is treated as a link
        // share.
        int type = data.getIntValue("type");
        // A new dialog is built for each call, and its callback is registered on the proxy's
        // shared callback manager, which receives the result via onActivityResult.
        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(FacebookProxy.proxy.callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                callback.invoke(new JSONObject() {{
                    put("result", true);
                }});
            }

            @Override
            public void onCancel() {
                callback.invoke(new JSONObject() {{
                    put("result", false);
                    put("errMsg", "user cancel");
                }});
            }

            @Override
            public void onError(FacebookException e) {
                callback.invoke(new JSONObject() {{
                    put("result", false);
                    put("errMsg", e.getMessage());
                }});
            }
        });
        switch (type) {
            case 0:// 分享链接
                if (data.containsKey("url")) {
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(data.getString("url")))
                            .setQuote(data.getString("quote"))
                            .build();
                    shareDialog.show(content);
                    // Set only after a dialog is shown, so that onActivityResult can redirect the
                    // next result that lacks a Facebook request code to the share handler.
                    sharing = true;
                } else {
                    callback.invoke(new JSONObject() {{
                        put("result", false);
                        put("errMsg", "缺少url");
                    }});
                }
                break;
            case 1:// 分享图片
                if (data.containsKey("image")) {
                    // rewriteUri maps the given path to a file URI; anything that does not end up
                    // with the file scheme is rejected.
                    Uri uri = mUniSDKInstance.rewriteUri(Uri.parse(data.getString("image")), "file");
                    String imageUrl = uri.toString();
                    if (!imageUrl.startsWith("file://")) {
                        callback.invoke(new JSONObject() {{
                            put("result", false);
                            put("errMsg", "仅支持本地图片");
                        }});
                        return;
                    }
                    String path = imageUrl.substring(7);
                    if (!(new File(path)).exists()) {
                        callback.invoke(new JSONObject() {{
                            put("result", false);
                            put("errMsg", "图片路径不存在");
                        }});
                        return;
                    }
                    // decodeFile returns null for a file it cannot decode, which is reported as an
                    // image error instead of opening the dialog.
                    Bitmap image = BitmapFactory.decodeFile(path);
                    if (image != null) {
                        SharePhoto photo = new SharePhoto.Builder()
                                .setBitmap(image)
                                .build();
                        SharePhotoContent content = new SharePhotoContent.Builder()
                                .addPhoto(photo)
                                .build();
                        shareDialog.show(content);
                        sharing = true;
                    } else {
                        callback.invoke(new JSONObject() {{
                            put("result", false);
                            put("errMsg", "image 错误");
                        }});
                    }
                } else {
                    callback.invoke(new JSONObject() {{
                        put("result", false);
                        put("errMsg", "缺少image");
                    }});
                }
                break;
            case 2://分享视频
                if (data.containsKey("video")) {
                    Uri uri = mUniSDKInstance.rewriteUri(Uri.parse(data.getString("video")), "file");
                    String videoUrl = uri.toString();
                    if (!videoUrl.startsWith("file://")) {
                        callback.invoke(new JSONObject() {{
                            put("result", false);
                            put("errMsg", "仅支持本地视频");
                        }});
                        return;
                    }
                    // Create a ShareVideo by using the Uri of the local video.
                    ShareVideo video = new ShareVideo.Builder()
                            .setLocalUrl(uri)
                            .build();
                    // Unlike images, the video file is neither checked for existence nor read; its
                    // file URI goes to the dialog as it is.
                    ShareVideoContent content = new ShareVideoContent.Builder()
                            .setVideo(video)
                            .build();
                    shareDialog.show(content);
                    sharing = true;
                } else {
                    callback.invoke(new JSONObject() {{
                        put("result", false);
                        put("errMsg", "缺少video");
                    }});
                }
                break;
            default:
                callback.invoke(new JSONObject() {{
                    put("result", false);
                    put("errMsg", "不支持type=" + type);
                }});
        }
    }

    /**
     * Logs a named app event, optionally with a value to sum and string parameters, and answers
     * code 0 on success or code -1 when the name is missing.
     */
    @UniJSMethod
    public void logEvent(JSONObject options, UniJSCallback callback) {
        if (logger == null) {
            logger = AppEventsLogger.newLogger(mUniSDKInstance.getContext());
        }
        String eventName = options.getString("name");
        if (TextUtils.isEmpty(eventName)) {
            // The callback is optional here, so a missing name returns silently when no callback
            // is given.
            if (callback != null) {
                callback.invoke(new JSONObject() {{
                    put("code", -1);
                    put("msg", "[name] is required");
                }});
            }
            return;
        }
        boolean hasValueToSum = options.containsKey("valueToSum");
        // One of four SDK overloads is chosen by whether valueToSum and params are present, so
        // {name: purchase, valueToSum: 9.99, params: {item: a}} calls logEvent with purchase, 9.99
        // and a bundle holding item=a.
        if (options.containsKey("params")) { // 包含 params 字段
            JSONObject params = options.getJSONObject("params");
            Bundle parameters = new Bundle();
            for (String key : params.keySet())
                parameters.putString(key, params.getString(key));
            if (hasValueToSum) {
                logger.logEvent(eventName, options.getDoubleValue("valueToSum"), parameters);
            } else {
                logger.logEvent(eventName, parameters);
            }
        } else {
            if (hasValueToSum) {
                logger.logEvent(eventName, options.getDoubleValue("valueToSum"));
            } else {
                logger.logEvent(eventName);
            }
        }
        if (callback != null) {
            callback.invoke(new JSONObject() {{
                put("code", 0);
                put("msg", "Success");
            }});
        }
    }

    /**
     * Switches the SDK's automatic event logging at runtime, overriding the value enabled in
     * FacebookProxy.onCreate.
     */
    @UniJSMethod
    public void setAutoLogAppEventsEnabled(boolean enabled) {
        FacebookSdk.setAutoLogAppEventsEnabled(enabled);
    }

    /**
     * Switches advertiser ID collection at runtime, overriding the value enabled in
     * FacebookProxy.onCreate.
     */
    @UniJSMethod
    public void setAdvertiserIDCollectionEnabled(boolean enabled) {
        FacebookSdk.setAdvertiserIDCollectionEnabled(enabled);
    }

    /**
     * Asks the SDK for deferred app-link data and answers with code 0 and the link's fields, or
     * with code -1 when no data is returned.
     */
    @UniJSMethod
    public void fetchDeferredAppLink(final UniJSCallback callback) {
        AppLinkData.fetchDeferredAppLinkData(mUniSDKInstance.getContext(), new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(final AppLinkData appLinkData) {
                JSONObject json = new JSONObject();
                if (appLinkData == null) {
                    json.put("code", -1);
                    json.put("msg", "LinkData is null.");
                    callback.invoke(json);
                    return;
                }
                json.put("code", 0);
                // Only fields present on the link are added; the JSON-typed ones are reparsed so
                // they reach JavaScript as nested objects rather than strings.
                json.put("data", new JSONObject() {{
                    put("isAutoAppLink", appLinkData.isAutoAppLink());
                    if (!TextUtils.isEmpty(appLinkData.getRef())) {
                        put("ref", appLinkData.getRef());
                    }
                    if (!TextUtils.isEmpty(appLinkData.getPromotionCode())) {
                        put("promotionCode", appLinkData.getPromotionCode());
                    }
                    if (appLinkData.getTargetUri() != null) {
                        put("targetUri", appLinkData.getTargetUri().toString());
                    }
                    if (appLinkData.getAppLinkData() != null) {
                        put("appLinkData",
                                JSON.parseObject(appLinkData.getAppLinkData().toString()));
                    }
                    if (appLinkData.getRefererData() != null) {
                        // The referer data and argument bundles go through bundle2json first,
                        // since a Bundle has no JSON form of its own.
                        put("refererData",
                                JSON.parseObject(bundle2json(appLinkData.getRefererData()).toString()));
                    }
                    if (appLinkData.getArgumentBundle() != null) {
                        put("argumentBundle",
                                JSON.parseObject(bundle2json(appLinkData.getArgumentBundle()).toString()));
                    }
                }});
                callback.invoke(json);
            }
        });
    }

    /**
     * Both teardown hooks only drop the logger; login and share state live on the proxy and are
     * left as they are.
     */
    @Override
    public void destroy() {
        logger = null;
    }

    @Override
    public void onActivityDestroy() {
        logger = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with a request code the SDK recognises go straight to the callback manager,
        // which dispatches them to the login or share handlers.
        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            FacebookProxy.proxy.callbackManager.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // After a share, any other result is passed on under the share request code so that the
        // dialog's registered callback receives it; clearing the flag first means only one result
        // is redirected.
        if (sharing) {
            sharing = false;
            FacebookProxy.proxy.callbackManager.onActivityResult(
                    CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode(), resultCode, data);
        } else {
            FacebookProxy.proxy.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each value is passed through JSONObject.wrap, which turns collections, arrays and maps into
     * JSON types; a key whose value cannot be put is left out.
     */
    private org.json.JSONObject bundle2json(Bundle bundle) {
        org.json.JSONObject json = new org.json.JSONObject();
        for (String key : bundle.keySet()) {
            try {
                json.put(key, org.json.JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                // maybe it isn't a proper JSON, skipping it then
            }
        }
        return json;
    }

}
