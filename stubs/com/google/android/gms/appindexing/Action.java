package com.google.android.gms.appindexing;

/** Stand-in for Google's app-indexing Action (a Google service, not rebuilt): a no-op. */
public class Action {

    public static class Builder {

        /**
         * Ignores the type and all later values, which the real builder records.
         */
        public Builder(String type) {
        }

        public Builder setObject(Thing object) {
            return this;
        }

        public Builder setActionStatus(String status) {
            return this;
        }

        public Action build() {
            return new Action();
        }
    }
}
