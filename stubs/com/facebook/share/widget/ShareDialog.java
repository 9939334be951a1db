// Stand-in for the Facebook SDK's share dialog: opens the stand-in share screen, an Activity with
// action com.facebook.SHARE, with the content as string extras, and takes its answer.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    private static final int REQUEST_CODE = CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode();
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE,
            (resultCode, data) -> CallbackManagerImpl.answer(resultCode, data, callback,
                answer -> new Sharer.Result()));
    }

    public void show(ShareContent content) {
        Intent intent = new Intent("com.facebook.SHARE");
        content.putExtras(intent);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
