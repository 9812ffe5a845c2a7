package com.google.android.gms.appindexing;

import android.net.Uri;

/** Stand-in for Google's app-indexing Thing (a Google service, not rebuilt): a no-op. */
public class Thing {

    public static class Builder {

        /**
         * Values are dropped; the real builder keeps them.
         */
        public Builder setName(String name) {
            return this;
        }

        public Builder setUrl(Uri url) {
            return this;
        }

        public Thing build() {
            return new Thing();
        }
    }
}
