package epg

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/** Hides the detail that holds [content] once its collapse has ended. */
class ViewHideListener(private val content: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        ((content.parent as? View) ?: content).visibility = View.GONE
    }
}

/** Shows the detail that holds [content] as its expand starts; the content fades in afterwards. */
class ViewRevealListener(private val content: View) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        content.alpha = 0f
        ((content.parent as? View) ?: content).visibility = View.VISIBLE
    }
}

/** Forgets the guide's collapse set once it has ended. */
class ShowDetailEndListener(private val guide: ProgramGuide) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        guide.showAnimator = null
    }
}

/** Forgets the guide's expand set once it has ended. */
class HideDetailEndListener(private val guide: ProgramGuide) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        guide.hideAnimator = null
    }
}
