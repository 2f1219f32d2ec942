package util

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View

object ViewUtils {
    /** Animates the layout height of [view] from [from] to [to] pixels. */
    @JvmStatic
    fun createHeightAnimator(view: View, from: Int, to: Int): Animator {
        val animator = ValueAnimator.ofInt(from, to)
        animator.addUpdateListener {
            val params = view.layoutParams
            params.height = it.animatedValue as Int
            view.layoutParams = params
        }
        return animator
    }
}
