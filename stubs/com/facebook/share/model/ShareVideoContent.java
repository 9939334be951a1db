// Stand-in for the Facebook SDK's shared video post.
package com.facebook.share.model;

import android.content.Intent;

public final class ShareVideoContent extends ShareContent {
    private ShareVideo video;

    @Override
    public void putExtras(Intent intent) {
        intent.putExtra("video", video.getLocalUrl().toString());
    }

    public static final class Builder {
        private final ShareVideoContent content = new ShareVideoContent();

        public Builder setVideo(ShareVideo video) {
            content.video = video;
            return this;
        }

        public ShareVideoContent build() {
            // Returns the same object each call; the SDK builds a copy.
            return content;
        }
    }
}
