// Stand-in for the Facebook SDK's callback manager: one handler per request code of its screens.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public final class CallbackManagerImpl implements CallbackManager {
    private static final int BASE_REQUEST_CODE = 0xFB00;
    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    public enum RequestCodeOffset {
        Login(0),
        Share(1);

        private final int offset;

        RequestCodeOffset(int offset) {
            this.offset = offset;
        }

        public int toRequestCode() {
            return BASE_REQUEST_CODE + offset;
        }
    }

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }

    /**
     * Hands the answer of one of the SDK's screens to callback: RESULT_CANCELED cancels, an
     * "error" extra fails, anything else succeeds with what success makes of the answer.
     */
    public static <T> boolean answer(int resultCode, Intent data, FacebookCallback<T> callback,
                                     Function<Intent, T> success) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (data != null && data.hasExtra("error")) {
            callback.onError(new FacebookException(data.getStringExtra("error")));
        } else {
            callback.onSuccess(success.apply(data == null ? new Intent() : data));
        }
        return true;
    }
}
