/*
 * Drives login, loginWithParams, getUserInfo, isLoggedIn and logout through host script lines.
 * Result lines answer the login screen, and GraphRequest.users decides what the profile requests
 * return. Each test checks the callback answers, the screens opened, and whether a pending login
 * is freed so that the next one can answer.
 */
package com.jallavel.snplugin.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.GraphRequest;

import org.junit.Test;

public class LoginTest extends StartedPlugin {
    @Test
    public void loginAnswersTheDefaultProfileToTheFirstPendingCallback() throws Exception {
        exec("login", "login");
        // Both logins open a screen with request code 64256, which is 0xFB00 plus the Login offset
        // 0, and the five default permissions.
        assertEquals(2, printed("opened com.facebook.LOGIN for 64256 {\"permissions\":[\"email\",\"user_photos\","
            + "\"user_gender\",\"user_birthday\",\"public_profile\"]}"));
        exec("result -1 " + ANN);
        // One result answers only one of the two pending logins.
        assertEquals(1, printed("login -> "));
        JSONObject data = answer("login").getJSONObject("data");
        assertEquals("1001", data.getString("userId"));
        assertEquals("https://a.b/ann.png", data.getString("photo"));
        assertEquals("token-ann", data.getString("token"));
        assertEquals("female", data.getString("gender"));
        // The profile's id is handed back as userId, with no id key.
        assertFalse(data.containsKey("id"));
    }

    @Test
    public void cancelAndErrorAnswerAndFreeThePendingLogin() throws Exception {
        exec("login", "result 0");
        // Result code 0 is RESULT_CANCELED and gives the 取消 answer.
        assertEquals(JSON.parseObject("{\"result\":false,\"errMsg\":\"取消\"}"), answer("login"));
        // An error extra makes the login fail; its text comes back as errMsgDetail.
        exec("login", "result -1 {\"error\":\"denied\"}");
        assertEquals("登录错误", answer("login").getString("errMsg"));
        assertEquals("denied", answer("login").getString("errMsgDetail"));

        // The profile request fails (the server cannot read the user): answered and freed.
        exec("login", "result -1 {\"access_token\":\"token-bob\",\"user\":{}}");
        // The profile {} has no id, so the me request answers an error. Three answers so far:
        // cancel, error and this failure.
        assertEquals(3, printed("login -> "));
        assertEquals("登录错误", answer("login").getString("errMsg"));
        exec("login", "result -1 " + ANN);
        // A fourth answer shows that the failed login left no pending callback behind.
        assertEquals(4, printed("login -> "));
        assertEquals("Ann", answer("login").getJSONObject("data").getString("name"));
    }

    @Test
    public void loginWithParamsChecksItsOptionsAndTheSession() throws Exception {
        // permissions is checked before fields.
        exec("loginWithParams {\"fields\":\"id\"}");
        assertEquals("缺少permissions参数", answer("loginWithParams").getString("errMsg"));
        exec("loginWithParams {\"permissions\":[\"email\"]}");
        assertEquals("缺少fields参数", answer("loginWithParams").getString("errMsg"));

        // The fields "id, email" are trimmed one by one, so the answer holds userId and email but
        // not name.
        exec("loginWithParams {\"permissions\":[\"email\",\"public_profile\"],\"fields\":\"id, email\"}",
            "result -1 " + ANN);
        // The given permissions are used in place of the five defaults.
        assertEquals(1, printed("opened com.facebook.LOGIN for 64256 {\"permissions\":[\"email\",\"public_profile\"]}"));
        assertEquals(JSON.parseObject("{\"userId\":\"1001\",\"email\":\"ann@example.com\",\"token\":\"token-ann\"}"),
            answer("loginWithParams").getJSONObject("data"));

        exec("loginWithParams {\"permissions\":[\"email\"],\"fields\":\"name\"}");
        // Once signed in, no new screen opens; the answer comes from the current session, with the
        // newly asked name.
        assertEquals(1, printed("opened "));
        assertEquals("Ann", answer("loginWithParams").getJSONObject("data").getString("name"));

        // The next plain login asks for the default fields again.
        exec("logout", "login", "result -1 " + ANN);
        assertEquals("Ann", answer("login").getJSONObject("data").getString("name"));
    }

    @Test
    public void getUserInfoNeedsAnUnexpiredSession() throws Exception {
        exec("getUserInfo {}");
        assertEquals("未登录", answer("getUserInfo").getString("errMsg"));

        exec("login", "result -1 " + ANN, "getUserInfo {\"fields\":\"name\"}");
        assertEquals(JSON.parseObject("{\"name\":\"Ann\",\"userId\":\"1001\",\"token\":\"token-ann\"}"),
            answer("getUserInfo").getJSONObject("data"));
        // Empty fields still yield email, so an empty string is handled like no fields at all.
        exec("getUserInfo {\"fields\":\"\"}");
        assertEquals("ann@example.com", answer("getUserInfo").getJSONObject("data").getString("email"));
        // With the token gone from GraphRequest.users, the me request fails, and its error text is
        // passed on as errMsg.
        GraphRequest.users.remove("token-ann");
        exec("getUserInfo {}");
        assertEquals("Invalid OAuth access token", answer("getUserInfo").getString("errMsg"));

        // expires_in 0 gives a token that is already expired, so getUserInfo and both isLoggedIn
        // forms answer as signed out.
        exec("login", "result -1 {\"access_token\":\"old\",\"expires_in\":\"0\",\"user\":{\"id\":\"7\"}}",
            "getUserInfo {}", "isLoggedIn", "isLoggedInSync");
        assertEquals("未登录", answer("getUserInfo").getString("errMsg"));
        // isLoggedIn answers through its callback, while isLoggedInSync returns its value.
        assertEquals("isLoggedIn -> false", host.printed.get(host.printed.size() - 2));
        assertEquals("isLoggedInSync = false", host.printed.get(host.printed.size() - 1));
    }

    @Test
    public void isLoggedInFollowsLoginAndLogout() throws Exception {
        exec("isLoggedIn", "logout", "login", "result -1 " + ANN, "isLoggedIn", "isLoggedInSync");
        assertEquals(1, printed("isLoggedIn -> false"));
        assertEquals(1, printed("isLoggedIn -> true"));
        assertEquals(1, printed("isLoggedInSync = true"));
        // logout answers result true even with nobody signed in.
        assertEquals(true, answer("logout").getBoolean("result"));

        exec("logout", "isLoggedIn", "isLoggedInSync");
        assertEquals(2, printed("logout -> {\"result\":true}"));
        // logout also deletes me/permissions, which takes token-ann out of GraphRequest.users.
        assertNull(GraphRequest.users.get("token-ann"));
        assertEquals(2, printed("isLoggedIn -> false"));
        assertEquals(1, printed("isLoggedInSync = false"));
    }
}
