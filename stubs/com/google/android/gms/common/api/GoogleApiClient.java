package com.google.android.gms.common.api;

import android.content.Context;

/** Stand-in for Google's API client (a Google service, not rebuilt): a no-op. */
public class GoogleApiClient {

    /**
     * Never connects; the real client connects to Google Play services.
     */
    public void connect() {
    }

    public void disconnect() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
