/*
 * Watches an owner's lifecycle and stores a flag on the application: ON_START calls
 * setInitialized(false), ON_STOP calls setInitialized(true), and every other event is ignored.
 */
package handlers;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import app.sbox.leanback.trezorx.MainActivity;
import app.sbox.leanback.trezorx.SboxApplication;

import kotlin.jvm.internal.Intrinsics;

public final class AppLifecycleObserver implements LifecycleEventObserver {
    public final SboxApplication app;

    public AppLifecycleObserver(SboxApplication sboxApplication) {
        this.app =  (sboxApplication);
}
    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        SboxApplication sbox = this.app;
        MainActivity mainActivity = SboxApplication.mainActivity;
        // Each check throws if its value is null, before the switch runs.
        Intrinsics.checkNotNullParameter(sbox, "this$0");
        Intrinsics.checkNotNullParameter(source, "source");
        Intrinsics.checkNotNullParameter(event, "event");
        // Only the start and stop events change the flag, so it holds the value from the most
        // recent of the two.
        switch (event) {
            case ON_START:
                sbox.setInitialized(false);
                return;
            case ON_STOP:
                sbox.setInitialized(true);
                return;
            default:
                return;
        }

    }
}
