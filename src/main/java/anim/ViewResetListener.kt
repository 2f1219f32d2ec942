package anim

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/** Draws [view] on a hardware layer while the animation runs and resets the layer at its end. */
open class ViewResetListener(private val view: View) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    override fun onAnimationEnd(animation: Animator) {
        view.setLayerType(View.LAYER_TYPE_NONE, null)
    }
}
