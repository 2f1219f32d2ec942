/*
 * Updates the main menu's animation on every frame: each update gives the background, the notice
 * labels and the QR views the same alpha, and sets the menu layout's width from the animated
 * value. Mode 0 and every other mode run identical steps, so the mode does not change the result.
 */
package app.splash

import android.animation.ValueAnimator

class MainMenuAnimListener(
    private val owner: MainFragment,
    private val offset: Float,
    private val scale: Float,
    private val mode: Int
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {

        when (mode) {
            0 -> {
            
                // The animator must produce Float values, for example from ValueAnimator.ofFloat;
                // any other type fails this cast.
                val v: Float = animation.animatedValue as Float
                owner.mainBgView.alpha = v
                owner.expiryNotiLbl.alpha = v
                owner.operatorNotiLbl.alpha = v
                owner.qrCodeUrlImg.alpha = v
                owner.qrCodeView.alpha = v

                // Menu width follows the animated value: offset + value * scale
                val w = (offset + (v * scale)).toInt()
                // With offset 100, scale 300 and v 0.5 the width is 250, and toInt truncates
                // toward zero. requestLayout is needed because editing layoutParams in place does
                // not remeasure the view.
                owner.mainMenuLay.layoutParams.width = w
                owner.mainMenuLay.requestLayout()
            }
            else -> {
                
                val v: Float = animation.animatedValue as Float
                owner.mainBgView.alpha = v
                owner.expiryNotiLbl.alpha = v
                owner.operatorNotiLbl.alpha = v
                owner.qrCodeUrlImg.alpha = v
                owner.qrCodeView.alpha = v

                val w = (offset + (v * scale)).toInt()
                owner.mainMenuLay.layoutParams.width = w
                owner.mainMenuLay.requestLayout()
            }
        }
    }
}
