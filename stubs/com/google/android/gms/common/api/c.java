package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in for Google's API client (a Google service, not rebuilt): a no-op. c() is connect,
 * d() disconnect; builder c.a: a(Object) addApi, b() build.
 */
public class c {

    public void c() {
    }

    public void d() {
    }

    public static class a {

        public a(Context context) {
        }

        public a a(Object api) {
            return this;
        }

        public c b() {
            return new c();
        }
    }
}
