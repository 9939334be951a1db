// Stand-in for the Facebook SDK's shared photos.
package com.facebook.share.model;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> photos = new ArrayList<>();

    @Override
    public void putExtras(Intent intent) {
        intent.putExtra("photos", String.valueOf(photos.size()));
    }

    public static final class Builder {
        private final SharePhotoContent content = new SharePhotoContent();

        public Builder addPhoto(SharePhoto photo) {
            content.photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            // Returns the same object each call; the SDK builds a copy.
            return content;
        }
    }
}
