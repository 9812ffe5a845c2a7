package com.google.android.gms.a;

/**
 * Stand-in for Google's app-indexing Action (a Google service, not rebuilt): a no-op. Builder
 * a.a_2: a(d) object, b(String) action status, a() build.
 */
public class a {

    public static class a_2 {

        public a_2(String type) {
        }

        public a_2 a(d object) {
            return this;
        }

        public a_2 b(String status) {
            return this;
        }

        public a a() {
            return new a();
        }
    }
}
