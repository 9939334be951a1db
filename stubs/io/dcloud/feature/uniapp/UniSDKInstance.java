// Stand-in for the uni-app runtime's page instance, which the host hands to each module.
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    /** The page's Activity. */
    public Context getContext() {
        return context;
    }

    /**
     * A path with no scheme becomes a file:// URI, a relative one under the app's files dir. Any
     * other URI is returned as it is.
     */
    public Uri rewriteUri(Uri uri, String type) {
        if (uri.getScheme() != null) {
            return uri;
        }
        File file = new File(uri.getPath());
        return Uri.fromFile(file.isAbsolute() ? file : new File(context.getFilesDir(), uri.getPath()));
    }
}
