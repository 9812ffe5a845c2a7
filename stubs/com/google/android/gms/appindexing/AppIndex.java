package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google's app-indexing entry point (a Google service, not rebuilt): a no-op.
 * API is the token for the client builder; AppIndexApi starts and ends a view action.
 */
public class AppIndex {
    public static final Object API = new Object();

    public static class AppIndexApi {

        /**
         * Both calls do nothing, where the real API reports the view action.
         */
        public static void start(GoogleApiClient client, Action action) {
        }

        public static void end(GoogleApiClient client, Action action) {
        }
    }
}
