package androidx.savedstate;

import androidx.lifecycle.LifecycleOwner;

/**
 * Lifecycle owner that also supplies a SavedStateRegistry through l().
 */
public interface d_2 extends LifecycleOwner {
    SavedStateRegistry l();
}
