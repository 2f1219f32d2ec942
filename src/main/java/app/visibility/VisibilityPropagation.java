package app.visibility;

import android.view.View;

import androidx.transition.TransitionPropagation;
import androidx.transition.TransitionValues;

/**
 * Captures the visibility and the on-screen center of a view so that the
 * propagation of a transition can be derived from them. If no visibility was
 * captured for a view, it is treated as {@link View#GONE}.
 */
abstract public class VisibilityPropagation extends TransitionPropagation {

    /**
     * Stored under its own key so it does not overwrite the value that the visibility transition
     * captures under "android:visibility:visibility".
     */
    private static final String PROPNAME_VISIBILITY = "android:visibilityPropagation:visibility";
    private static final String PROPNAME_VIEW_CENTER = "android:visibilityPropagation:center";

    public static final String[] VISIBILITY_PROPAGATION_VALUES = {
            PROPNAME_VISIBILITY,
            PROPNAME_VIEW_CENTER,
    };

    public VisibilityPropagation() {
        super();
    }

    @Override
    public String[] getPropagationProperties() {
        return VISIBILITY_PROPAGATION_VALUES;
    }

    @Override
    public void captureValues(TransitionValues transitionValues) {
        View view = transitionValues.view;
        // Reuses a visibility that has already been captured for this view, and reads the live
        // view only when none exists.
        Integer visibility = (Integer) transitionValues.values.get("android:visibility:visibility");
        if (visibility == null) {
            visibility = view.getVisibility();
        }
        transitionValues.values.put(PROPNAME_VISIBILITY, visibility);

        // The center is the on-screen position plus the rounded translation plus half the size.
        // For example, x 100, translationX 10.4 and width 51 give 100 + 10 + 25 = 135, because the
        // halving is integer division.
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        loc[0] += Math.round(view.getTranslationX());
        loc[0] += view.getWidth() / 2;
        loc[1] += Math.round(view.getTranslationY());
        loc[1] += view.getHeight() / 2;
        transitionValues.values.put(PROPNAME_VIEW_CENTER, loc);
    }

    /**
     * Returns the visibility property for the side given from the TransitionValues.
     * @param transitionValues The TransitionValues object being checked for the visibility property.
     * @return The captured visibility if the visibility property exists for the view in the
     * given TransitionValues. Otherwise, returns View.GONE.
     */
    public int getPropagatedVisibility(TransitionValues transitionValues) {
        // A missing side, or a side that has no captured visibility, counts as GONE.
        if (transitionValues == null) {
            return View.GONE;
        }
        Integer visibility = (Integer) transitionValues.values.get(PROPNAME_VISIBILITY);
        if (visibility == null) {
            return View.GONE;
        }
        return visibility;
    }

    /**
     * Returns the x or y center of the view from the TransitionValues. If the center wasn't
     * captured, -1 is returned.
     * @param transitionValues The TransitionValues object being checked for the propagation center.
     * @param index 0 for the x coordinate or 1 for the y coordinate.
     * @return Returns the x or y center of the view from the TransitionValues or -1 if
     *         the center wasn't captured.
     */
    public static int getCenter(TransitionValues transitionValues, int index) {
        if (transitionValues == null) {
            return -1;
        }
        int[] position = (int[]) transitionValues.values.get(PROPNAME_VIEW_CENTER);
        if (position == null) {
            return -1;
        }
        // The index must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
        return position[index];
    }
}
