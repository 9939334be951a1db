// Stand-in for the Facebook SDK's base type of what can be shared.
package com.facebook.share.model;

import android.content.Intent;

public abstract class ShareContent {
    /** Puts the content on the share screen's Intent as string extras. */
    public abstract void putExtras(Intent intent);
}
