/*
 * Extends SavedStateRegistryOwner with one more method, l, returning a SavedStateRegistry.
 */
package androidx.savedstate;


public interface d_2 extends SavedStateRegistryOwner {
    SavedStateRegistry l();
}
