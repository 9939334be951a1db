// Stand-in for the Facebook SDK's app events: no network; each event it would send is written to
// the Android log, tag AppEventsLogger.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp " + application.getPackageName());
    }

    /**
     * The context is ignored here; the Facebook SDK ties the logger to the context's app.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        log(eventName, null, null);
    }

    public void logEvent(String eventName, double valueToSum) {
        log(eventName, valueToSum, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        log(eventName, null, parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        log(eventName, valueToSum, parameters);
    }

    private void log(String eventName, Double valueToSum, Bundle parameters) {
        StringBuilder event = new StringBuilder(eventName);
        if (valueToSum != null) {
            event.append(" valueToSum=").append(valueToSum);
        }
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                event.append(' ').append(key).append('=').append(parameters.get(key));
            }
        }
        Log.i(TAG, event.toString());
    }
}
