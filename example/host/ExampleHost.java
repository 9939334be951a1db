// The host example: plays the uni-app runtime's part, and no more, under Robolectric. It starts the
// plugin that package.json registers and runs the script named by -Dscript (syntax: README.md).
package host;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.applinks.AppLinkData;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/**
 * Set by start, which must run before exec; the test classes read activity, module and printed
 * directly.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    public Activity activity;
    public UniModule module;
    /** Each line printed for the plugin's callbacks, return values and screens. */
    public final List<String> printed = new ArrayList<>();
    /** The screen that the plugin opened last. */
    private IntentForResult screen;

    @Test
    public void run() throws Exception {
        // start must come first, since every script line but comments and blanks reaches module or
        // activity.
        start();
        // The script's path comes from -Dscript; without it System.getProperty gives null and
        // Paths.get throws NullPointerException.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            exec(line.trim());
        }
    }

    /** Starts the app: the hook's onCreate, then the module on the page's Activity. */
    public void start() throws Exception {
        // Sends Robolectric's Android log to standard output as well; ShadowLog still keeps the
        // lines, so tests can read them by tag.
        ShadowLog.stream = System.out;
        // package.json is read from the working directory, and only its _dp_nativeplugin.android
        // block is used.
        JSONObject android = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), UTF_8))
            .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        ((UniAppHookProxy) create(android.getString("hooksClass"))).onCreate(RuntimeEnvironment.getApplication());
        // The Activity is built after the hook's onCreate, so whatever the hook sets up exists
        // before the module is made; setup() takes it through create, start and resume.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the first entry of plugins is created; any later ones are ignored.
        module = (UniModule) create(android.getJSONArray("plugins").getJSONObject(0).getString("class"));
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    private static Object create(String className) throws Exception {
        // Needs a no-argument constructor that is accessible from here, or newInstance throws.
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** Runs one line of a script, then idles the main looper and prints the screens opened. */
    public void exec(String line) throws Exception {
        // Splits at the first space only, so "result -1 {\"error\":\"denied\"}" gives the word
        // "result" and the rest "-1 {\"error\":\"denied\"}".
        String[] words = line.split(" ", 2);
        String args = words.length > 1 ? words[1] : "";
        // Blank and # lines return here, before the looper idles and before any screen is printed.
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        } else if (words[0].equals("result")) {
            // answer[0] is the result code. The optional JSON object becomes string extras, so "-1
            // {\"error\":\"denied\"}" gives code -1 (RESULT_OK) and the extra error="denied".
            String[] answer = args.split(" ", 2);
            Intent data = new Intent();
            if (answer.length > 1) {
                JSON.parseObject(answer[1]).forEach((key, value) -> data.putExtra(key, String.valueOf(value)));
            }
            // Answers the last screen printed; screen stays null until an earlier line has opened
            // one.
            module.onActivityResult(screen.requestCode, Integer.parseInt(answer[0]), data);
        } else if (words[0].equals("sign")) {
            // Each space-separated word becomes one Signature of hex characters, so "sign 3082aa01
            // 3082bb02" gives two signatures; a bare "sign" sets none (null).
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = args.isEmpty() ? null
                : Arrays.stream(args.split(" +")).map(Signature::new).toArray(Signature[]::new);
        } else if (words[0].equals("deferred")) {
            AppLinkData.setDeferredAppLink(args);
        } else {
            // Brackets are added around args, so "logEvent {...}" parses as a one-element array
            // and no arguments as an empty one.
            call(words[0], JSON.parseArray("[" + args + "]"));
        }
        // Idling runs what was posted to the main looper, such as Graph answers and app-link
        // fetches, before the opened screens are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every screen started for a result, in order, so screen ends as the last one
        // opened.
        for (IntentForResult opened; (opened = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            Map<String, Object> extras = new TreeMap<>();
            Bundle bundle = opened.intent.getExtras();
            for (String key : bundle == null ? List.<String>of() : bundle.keySet()) {
                extras.put(key, bundle.get(key));
            }
            print("opened " + opened.intent.getAction() + " for " + opened.requestCode + " " + JSON.toJSONString(extras));
            screen = opened;
        }
    }

    /** A JS call: each argument converted to its parameter's type, and a callback where one is taken. */
    private void call(String name, JSONArray args) throws Exception {
        // Takes the first public method of that name that carries @UniJSMethod; none throws
        // NoSuchMethodException.
        Method method = Arrays.stream(module.getClass().getMethods())
            .filter(m -> m.getName().equals(name) && m.isAnnotationPresent(UniJSMethod.class))
            .findFirst().orElseThrow(() -> new NoSuchMethodException(name));
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // A UniJSCallback parameter gets a callback that prints "name -> json". Any other
            // parameter i takes argument i, converted to its type, or null when too few are given;
            // for logEvent(JSONObject, UniJSCallback), slot 0 is the JSON and slot 1 the callback.
            values[i] = types[i] == UniJSCallback.class ? (UniJSCallback) data -> print(name + " -> " + JSON.toJSONString(data))
                : i < args.size() ? args.getObject(i, types[i]) : null;
        }
        Object value = method.invoke(module, values);
        // Values returned by non-void methods are printed as "name = value", e.g. "isLoggedInSync
        // = false".
        if (method.getReturnType() != void.class) {
            print(name + " = " + value);
        }
    }

    private void print(String line) {
        System.out.println(line);
        // Every line is kept, so tests can find answers by prefix after the fact.
        printed.add(line);
    }
}
