// Stand-in for the Facebook SDK's ShareLinkContent: the link a ShareDialog shares.
package com.facebook.share.model;

import android.net.Uri;

/**
 * A link to share, made with its Builder.
 */
public final class ShareLinkContent {
    private final Uri contentUrl;

    private ShareLinkContent(Builder builder) {
        this.contentUrl = builder.contentUrl;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    /**
     * Makes a ShareLinkContent.
     */
    public static final class Builder {
        private Uri contentUrl;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
