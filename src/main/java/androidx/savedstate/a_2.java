/*
 * Declares one static int constant named view_tree_saved_state_registry_owner.
 */
package androidx.savedstate;

public final class a_2 {
    public static final int view_tree_saved_state_registry_owner = 2131428288;
}
