/*
 * Dialog click listener that changes nothing when a button is pressed; callers share the single
 * INSTANCE.
 */
package app.channels2;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    public final void onClick(DialogInterface dialog, int which) {
        kotlin.reflect.KProperty[] properties = GroupAdapter.propertyRefs;
    }
}
