package com.jallavel.snplugin.facebook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;

import host.ExampleHost;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugin started by the host example, as a fresh app with nobody signed in. */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedPlugin {
    static final String ANN = "{\"access_token\":\"token-ann\",\"user\":{\"id\":\"1001\",\"name\":\"Ann\","
        + "\"email\":\"ann@example.com\",\"gender\":\"female\",\"picture\":{\"data\":{\"url\":\"https://a.b/ann.png\"}}}}";
    final ExampleHost host = new ExampleHost();
    FacebookModule module;

    @Before
    public void start() throws Exception {
        LoginManager.getInstance().logOut();
        AppLinkData.setDeferredAppLink(null);
        host.start();
        module = (FacebookModule) host.module;
    }

    void exec(String... lines) throws Exception {
        for (String line : lines) {
            host.exec(line);
        }
    }

    /** The last answer that the method's callback printed, or null. */
    JSONObject answer(String method) {
        String last = null;
        for (String line : host.printed) {
            if (line.startsWith(method + " -> ")) {
                last = line.substring(method.length() + 4);
            }
        }
        return last == null ? null : JSON.parseObject(last);
    }

    /** How many lines the host printed that start with prefix. */
    long printed(String prefix) {
        return host.printed.stream().filter(line -> line.startsWith(prefix)).count();
    }
}
