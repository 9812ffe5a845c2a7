package com.google.android.gms.a;

/**
 * Stand-in for Google's app-indexing entry point (a Google service, not rebuilt): a no-op.
 * a_4 is the API token for the client builder; c.a(client, action) starts a view action and
 * c.b(client, action) ends it.
 */
public class b {
    public static final Object a_4 = new Object();

    public static class c {

        public static void a(com.google.android.gms.common.api.c client, com.google.android.gms.a.a action) {
        }

        public static void b(com.google.android.gms.common.api.c client, com.google.android.gms.a.a action) {
        }
    }
}
