package com.google.android.gms.a;

import android.net.Uri;

/**
 * Stand-in for Google's app-indexing Thing (a Google service, not rebuilt): a no-op. Builder d.a:
 * c(String) name, b(Uri) url, b() build.
 */
public class d {

    public static class a {

        public a c(String name) {
            return this;
        }

        public a b(Uri url) {
            return this;
        }

        public d b() {
            return new d();
        }
    }
}
