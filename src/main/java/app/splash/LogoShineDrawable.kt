package app.splash

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/**
 * The splash logo: draws the wrapped logo and sweeps a light band across it
 * (shine width in px, sweep duration in ms, start(repeat)).
 */
class LogoShineDrawable(private val logo: Drawable) : Drawable() {
    constructor(context: Context?, resId: Int) : this(ContextCompat.getDrawable(context!!, resId)!!)

    private var shineWidth = 50
    private var duration = 800L
    private var offset = -1f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var animator: ValueAnimator? = null

    fun setShineWidth(width: Int) { shineWidth = width }

    fun setDuration(ms: Int) { duration = ms.toLong() }

    fun start(repeat: Boolean) {
        animator?.cancel()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = this@LogoShineDrawable.duration
            if (repeat) {
                repeatCount = ValueAnimator.INFINITE
                startDelay = duration
            }
            addUpdateListener { offset = it.animatedValue as Float; invalidateSelf() }
            start()
        }
    }

    override fun getIntrinsicWidth(): Int = logo.intrinsicWidth

    override fun getIntrinsicHeight(): Int = logo.intrinsicHeight

    override fun onBoundsChange(bounds: android.graphics.Rect) {
        logo.bounds = bounds
    }

    override fun draw(canvas: Canvas) {
        logo.draw(canvas)
        if (offset < 0f) return
        val b = bounds
        val x = b.left - shineWidth + (b.width() + 2 * shineWidth) * offset
        paint.shader = LinearGradient(x - shineWidth / 2f, 0f, x + shineWidth / 2f, 0f,
            intArrayOf(0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF), null, Shader.TileMode.CLAMP)
        canvas.drawRect(maxOf(b.left.toFloat(), x - shineWidth / 2f), b.top.toFloat(),
            minOf(b.right.toFloat(), x + shineWidth / 2f), b.bottom.toFloat(), paint)
    }

    override fun setAlpha(alpha: Int) { logo.alpha = alpha }

    override fun setColorFilter(colorFilter: ColorFilter?) { logo.colorFilter = colorFilter }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
