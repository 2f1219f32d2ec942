package androidx.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import collections.IterableMap;

import java.util.Map;

public final class c_2 {
    public final d_2 a;

    public final SavedStateRegistry b;

    /**
     * Restores saved state. Allowed only while the owner's lifecycle is still INITIALIZED, and
     * only once per registry.
     */
    public void a(Bundle bundle) {
        Lifecycle lifecycle = this.a.getLifecycle();
        if (((LifecycleRegistry) lifecycle).c != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        } else {
            lifecycle.a(new Recreator(this.a));
            SavedStateRegistry savedStateRegistry = this.b;
            if (!savedStateRegistry.c) {
                if (bundle != null) {
                    // A null bundle leaves any existing restored state untouched.
                    savedStateRegistry.b = bundle.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
                }
                lifecycle.a(new SavedStateRegistry$1(savedStateRegistry));
                // Set after the observer is added, so a second call throws below.
                savedStateRegistry.c = true;
                return;
            }
            throw new IllegalStateException("SavedStateRegistry was already restored.");
        }
    }

    /**
     * Copies the previously restored state first so unclaimed entries survive; provider output
     * then overwrites matching keys.
     */
    public void b(Bundle bundle) {
        SavedStateRegistry savedStateRegistry = this.b;
        Bundle bundle2 = new Bundle();
        Bundle bundle3 = savedStateRegistry.b;
        if (bundle3 != null) {
            bundle2.putAll(bundle3);
        }
        IterableMap.AdditionsIterator iterator = savedStateRegistry.a.iteratorWithAdditions();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            bundle2.putBundle((String) entry.getKey(), ((SavedStateRegistry.SavedStateProvider) entry.getValue()).saveState());
        }
        // Same key that a() reads back on restore.
        bundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", bundle2);
    }

    public c_2(d_2 savedStateRegistryOwner) {
        this.a = savedStateRegistryOwner;
        this.b = new SavedStateRegistry();
    }
}
