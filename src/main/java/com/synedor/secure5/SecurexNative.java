/*
 * Wraps a native library behind a lazily created singleton. Companion.getInstance uses
 * double-checked locking on the volatile instance field, locking on the single Companion object,
 * so only the first caller constructs it and loads the library. The native methods need that
 * library loaded first.
 */
package com.synedor.secure5;

import app.util.CommonUtils;

public final class SecurexNative {


    public static final class Companion {
        public Companion(CommonUtils marker) {
        }

        public final SecurexNative getInstance() {
            SecurexNative v;
            if (instance != null) return instance;
            synchronized (this) {
                if (instance != null) {
                    v = instance;
                } else {
                    v = new SecurexNative();
                    instance = v;
                }
            }
            return v;
        }
    }
    public final native int add(int i);

    public final native int count();

    public final native int reset();

    public final native int start(String[] arr, String str);

    public final native int stop();

    public static volatile SecurexNative instance;

    public SecurexNative() {
        // Each construction calls loadLibrary, and getInstance limits this to one construction.
        System.loadLibrary("securexNative");
    }
    public static final SecurexNative.Companion Companion = new SecurexNative.Companion(null);
}
