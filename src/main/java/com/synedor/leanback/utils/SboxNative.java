/*
 * Wraps a native library behind a lazily created singleton that forwards a string request to
 * native code and returns its string answer.
 */
package com.synedor.leanback.utils;

import androidx.annotation.Keep;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SboxNative {
    public SboxNative() {
        // The library is loaded in the constructor, so it is ready before sboxJniCall is used on
        // the instance.
        System.loadLibrary("nativeSbox");
    }

    @Keep
    public final native String sboxJniCall(String request);

    /**
     * volatile lets the unlocked first read in getOrCreateInstance see a fully built instance.
     */
    private static volatile SboxNative instance;
    public static final SboxNativeCompanion Companion = new SboxNativeCompanion(null);


    public static final SboxNative getInstance() {
        return Companion.getOrCreateInstance();
    }

    public static final class SboxNativeCompanion {
        public SboxNativeCompanion(DefaultConstructorMarker marker) {
        }

        public final SboxNative getOrCreateInstance() {
            SboxNative res1 = SboxNative.instance;

            if (res1 == null) {
                // Double-checked locking: the second read under the lock stops two threads from
                // each creating an instance.
                synchronized (this) {
                    res1 = SboxNative.instance;
                    if (res1 == null) {
                        res1 = new SboxNative();
                        SboxNative.instance = res1;
                    }
                }
            }
            return res1;
        }
    }
}
