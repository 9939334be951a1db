// Stand-in for the Facebook SDK's shared link.
package com.facebook.share.model;

import android.content.Intent;
import android.net.Uri;

public final class ShareLinkContent extends ShareContent {
    private Uri contentUrl;
    private String quote;

    @Override
    public void putExtras(Intent intent) {
        intent.putExtra("url", contentUrl.toString());
        if (quote != null) {
            intent.putExtra("quote", quote);
        }
    }

    public static final class Builder {
        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentUrl(Uri contentUrl) {
            content.contentUrl = contentUrl;
            return this;
        }

        public Builder setQuote(String quote) {
            content.quote = quote;
            return this;
        }

        public ShareLinkContent build() {
            // Returns the builder's one object, so later setters change it; the SDK builds copies.
            return content;
        }
    }
}
