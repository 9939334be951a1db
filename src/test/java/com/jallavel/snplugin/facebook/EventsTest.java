/*
 * Checks the plugin's event logging, its two SDK switches, its deferred app link fetch and its key
 * hashes by running host script lines. Results are read from the AppEventsLogger log lines and the
 * host's printed callback lines.
 */
package com.jallavel.snplugin.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.facebook.FacebookSdk;

import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class EventsTest extends StartedPlugin {
    /**
     * skip(1) drops the activateApp line that the hook writes at start, leaving only logged
     * events.
     */
    private List<String> events() {
        return ShadowLog.getLogsForTag("AppEventsLogger").stream().skip(1).map(log -> log.msg)
            .collect(Collectors.toList());
    }

    @Test
    public void logEventTakesEachFormOnceNamed() throws Exception {
        exec("logEvent {\"name\":\"open\"}", "logEvent {\"name\":\"buy\",\"valueToSum\":2.5}",
            "logEvent {\"name\":\"view\",\"params\":{\"page\":3}}");
        // Logging still works after destroy and onActivityDestroy. This direct call has a null
        // callback, so it prints nothing, yet it logs "pay valueToSum=1.0 item=book", the whole
        // valueToSum shown as a double.
        module.destroy();
        module.logEvent(JSON.parseObject("{\"name\":\"pay\",\"valueToSum\":1,\"params\":{\"item\":\"book\"}}"), null);
        module.onActivityDestroy();
        // Both an empty name and a missing name are refused and log nothing; "quit" shows that the
        // module still answers afterwards.
        exec("logEvent {\"name\":\"\"}", "logEvent {\"valueToSum\":1}", "logEvent {\"name\":\"quit\"}");
        assertEquals(List.of("open", "buy valueToSum=2.5", "view page=3", "pay valueToSum=1.0 item=book", "quit"),
            events());
        // Four successes: open, buy, view and quit; pay had no callback.
        assertEquals(4, printed("logEvent -> {\"msg\":\"Success\",\"code\":0}"));
        assertEquals(2, printed("logEvent -> {\"msg\":\"[name] is required\",\"code\":-1}"));
    }

    @Test
    public void switchesReachTheSdk() throws Exception {
        exec("setAutoLogAppEventsEnabled false", "setAdvertiserIDCollectionEnabled false");
        assertFalse(FacebookSdk.getAutoLogAppEventsEnabled());
        assertFalse(FacebookSdk.getAdvertiserIDCollectionEnabled());
        exec("setAutoLogAppEventsEnabled true", "setAdvertiserIDCollectionEnabled true");
        assertTrue(FacebookSdk.getAutoLogAppEventsEnabled());
        assertTrue(FacebookSdk.getAdvertiserIDCollectionEnabled());
    }

    @Test
    public void fetchDeferredAppLinkAnswersTheHeldLinkOrNone() throws Exception {
        exec("fetchDeferredAppLink");
        assertEquals(JSON.parseObject("{\"code\":-1,\"msg\":\"LinkData is null.\"}"), answer("fetchDeferredAppLink"));
        String link = "{\"ref\":\"\",\"target_url\":\"https://a.b/x\",\"is_auto_applink\":true,"
            + "\"referer_data\":{\"source\":\"ad\"},\"extras\":{\"n\":1}}";
        exec("deferred " + link, "fetchDeferredAppLink");
        // The extra n=1 comes back as the string "1", since AppLinkData turns every extras value
        // into a string.
        assertEquals(JSON.parseObject("{\"code\":0,\"data\":{\"isAutoAppLink\":true,\"targetUri\":\"https://a.b/x\","
                + "\"appLinkData\":" + link + ",\"refererData\":{\"source\":\"ad\"},\"argumentBundle\":{\"n\":\"1\"}}}"),
            answer("fetchDeferredAppLink"));
    }

    @Test
    public void getKeyHashHashesEachCertificate() throws Exception {
        exec("sign 3082aa01 3082bb02", "getKeyHash");
        JSONArray keyHash = answer("getKeyHash").getJSONArray("keyHash");
        assertEquals(2, keyHash.size());
        // The expected hash is SHA-1 over the raw bytes of the second hex certificate, then Base64
        // without line breaks.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(new byte[] {0x30, (byte) 0x82, (byte) 0xbb, 0x02});
        assertEquals(Base64.encodeToString(digest, Base64.NO_WRAP), keyHash.getString(1));
        // A SHA-1 digest is 20 bytes, which is 28 Base64 characters (ceil(20/3)*4).
        assertEquals(28, keyHash.getString(0).length());

        // With signatures set to null, getKeyHash answers code -1.
        exec("sign", "getKeyHash");
        assertEquals(-1, answer("getKeyHash").getIntValue("code"));
    }
}
