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
            
                // The animator must produce Float values. Any other value type throws
                // ClassCastException here.
                val v: Float = animation.animatedValue as Float
                owner.mMainBgView.alpha = v
                owner.mExpiryNotiLbl.alpha = v
                owner.mOeratorNotiLbl.alpha = v
                owner.mQrcodeUrlImg.alpha = v
                owner.mQrcodeView.alpha = v

                // Menu width follows the animated value: offset + value * scale
                val w = (offset + (v * scale)).toInt()
                owner.mMainMenuLay.layoutParams.width = w
                // Changing layoutParams.width alone does not relayout the view, so the new width
                // shows only after requestLayout.
                owner.mMainMenuLay.requestLayout()
            }
            else -> {
                
                val v: Float = animation.animatedValue as Float
                owner.mMainBgView.alpha = v
                owner.mExpiryNotiLbl.alpha = v
                owner.mOeratorNotiLbl.alpha = v
                owner.mQrcodeUrlImg.alpha = v
                owner.mQrcodeView.alpha = v

                // Same width rule as mode 0, truncated toward zero. Offset 100, scale 200 and
                // value 0.5 give a width of 200.
                val w = (offset + (v * scale)).toInt()
                owner.mMainMenuLay.layoutParams.width = w
                owner.mMainMenuLay.requestLayout()
            }
        }
    }
}
