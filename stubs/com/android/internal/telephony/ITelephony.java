package com.android.internal.telephony;

/**
 * Compile-only stand-in for the framework's hidden ITelephony, of which the code calls only
 * endCall on the object it gets by reflection. At run time the platform's own class is used.
 */
public interface ITelephony {
    boolean endCall();
}
