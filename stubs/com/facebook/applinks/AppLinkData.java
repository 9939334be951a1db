// Stand-in for the Facebook SDK's deferred app links. No network: the stand-in server holds at most
// one deferred link for the app, set with setDeferredAppLink, and a fetch is answered on the main looper.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class AppLinkData {
    private static JSONObject deferredAppLink;
    private final JSONObject json;

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private AppLinkData(JSONObject json) {
        this.json = json;
    }

    /**
     * The server's side: the app's deferred link as JSON (ref, target_url, promo_code,
     * is_auto_applink, referer_data, extras), or null for none.
     */
    public static void setDeferredAppLink(String link) throws JSONException {
        deferredAppLink = link == null ? null : new JSONObject(link);
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        JSONObject link = deferredAppLink;
        new Handler(Looper.getMainLooper()).post(() ->
            completionHandler.onDeferredAppLinkDataFetched(link == null ? null : new AppLinkData(link)));
    }

    public boolean isAutoAppLink() {
        return json.optBoolean("is_auto_applink");
    }

    public String getRef() {
        return json.optString("ref", null);
    }

    public String getPromotionCode() {
        return json.optString("promo_code", null);
    }

    public Uri getTargetUri() {
        String targetUrl = json.optString("target_url", null);
        return targetUrl == null ? null : Uri.parse(targetUrl);
    }

    public JSONObject getAppLinkData() {
        return json;
    }

    public Bundle getRefererData() {
        return toBundle(json.optJSONObject("referer_data"));
    }

    public Bundle getArgumentBundle() {
        return toBundle(json.optJSONObject("extras"));
    }

    private static Bundle toBundle(JSONObject object) {
        if (object == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bundle.putString(key, object.optString(key));
        }
        return bundle;
    }
}
