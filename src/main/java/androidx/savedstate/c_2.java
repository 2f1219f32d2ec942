package androidx.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;


public final class c_2 {
    public final d_2 a;

    public final SavedStateRegistry b;

    /**
     * Restores saved state. Allowed only while the owner's lifecycle is still INITIALIZED, and
     * only once per registry.
     */
    public void a(Bundle bundle) {
        Lifecycle lifecycle = this.a.getLifecycle();
        if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        } else {
            lifecycle.addObserver(new Recreator(this.a));
            SavedStateRegistry savedStateRegistry = this.b;
            if (!savedStateRegistry.isRestored()) {
                // The registry adds its lifecycle observer on attach; the restore then reads the
                // bundle (a null bundle leaves any existing restored state untouched) and marks the
                // registry restored, so a second call throws below.
                savedStateRegistry.performAttach$savedstate_release(lifecycle);
                savedStateRegistry.performRestore$savedstate_release(bundle);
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
        // The registry writes the merged bundle under the same key that a() reads back on restore.
        savedStateRegistry.performSave(bundle);
    }

    public c_2(d_2 savedStateRegistryOwner) {
        this.a = savedStateRegistryOwner;
        this.b = new SavedStateRegistry();
    }
}
