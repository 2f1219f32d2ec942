/*
 * Draws a circular progress indicator: a faint full ring as the track, and an opaque arc that
 * starts at the top and sweeps clockwise in proportion to progress divided by max. Each setter for
 * progress, color, stroke width and bounds-related values invalidates the view. Because of this,
 * ObjectAnimator can animate the "progress" property and the ring redraws on every frame. If a
 * TextView is attached, each draw writes the rounded-down percentage into it.
 */
package com.synedor.leanback.widget

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.BaseInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

import app.sbox.leanback.trezorx.R

@SuppressLint("NewApi")
class CircleProgressBar(context: Context, attrs: AttributeSet) : View(context, attrs) {


     /**
      * In canvas angles 0 degrees points right, so -90 starts the arc at the top.
      */
     private val startAngle: Int = -90

     var max: Int = 100
         set(value) {
             field = value
             invalidate()
         }
     var min: Int = 0
         set(value) {
             field = value
             invalidate()
         }
     var bounds = RectF()
     var trackPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
     var progressPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

     private var animator: ObjectAnimator? = null
    private var progressTextView: TextView? = null

    var progress = 0f
        set(value) {
            field = value
            invalidate()
        }

    var color: Int = Color.DKGRAY
        set(value){
            field = value
            // The track uses the same color at 30% of its alpha. For example, an opaque color with
            // alpha 255 becomes round(76.5) = 77.
            trackPaint.color =  value.withAlpha(0.3f)
            progressPaint.color = value
            invalidate()
            requestLayout()

        }

    /**
     * Scales only the alpha channel and keeps red, green and blue.
     */
    fun Int.withAlpha( alpha: Float): Int = Color.argb(
        Math.round(Color.alpha(this) * alpha),
        Color.red(this),
        Color.green(this),
        Color.blue(this)
    )

    var strokeWidth: Float = 4f
        set(value) {
            field = value
            trackPaint.strokeWidth = value
            progressPaint.strokeWidth = value
            invalidate()
            requestLayout()
        }

    init{
        // The XML attributes are applied through the setters, so the paints get the stroke width
        // and color straight away.
        val attrs= context.theme.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar,0, 0)
        try {
            strokeWidth = attrs.getDimension(R.styleable.CircleProgressBar_progressBarThickness, strokeWidth)
            progress = attrs.getFloat(R.styleable.CircleProgressBar_progress, progress)
            color = attrs.getInt(R.styleable.CircleProgressBar_progressbarColor, color)
            min = attrs.getInt(R.styleable.CircleProgressBar_min, min)
            max = attrs.getInt(R.styleable.CircleProgressBar_max, max)
        } finally {
            attrs.recycle()
        }

        // The paints are made again to set STROKE style, since a new Paint fills shapes by
        // default. Color and width are copied back from the values just read.
        trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        trackPaint.color =  color.withAlpha(0.3f)
        trackPaint.style = Paint.Style.STROKE
        trackPaint.strokeWidth = strokeWidth

        progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        progressPaint.color = color
        progressPaint.style = Paint.Style.STROKE
        progressPaint.strokeWidth = strokeWidth

    }

    fun cancelAnimation(){
        try{
            animator?.let {
                // end() jumps the animation to its target value before cancel, so progress ends at
                // the requested value rather than partway there.
                it.end()
                it.cancel()
            }
        }catch (e:Exception){
            // Animator errors are ignored
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawOval(bounds, trackPaint)
        // For example, progress 25 with max 100 gives a 90-degree sweep, which is a quarter ring.
        // min plays no part in this calculation.
        val angle = 360 * progress / max
        canvas.drawArc(bounds, startAngle.toFloat(), angle, false, progressPaint)
        try {
            progressTextView?.let {
                // The same ratio as a percentage, cut down to an integer: 33.9 is shown as "33".
                val perc = progress/max *100
                it.text = perc.toInt().toString()
            }
        }catch (e:Exception){
            // Text update errors are ignored
        }

    }




    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        val width: Int = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        // The view is forced to be square, using the smaller of the two measured sides.
        val min = Math.min(width, height)
        setMeasuredDimension(min, min)
        // The bounds are inset by half the stroke so that the stroke stays inside the view. For
        // example, a 100-pixel view with a 4-pixel stroke gives bounds from 2 to 98.
        bounds.set(
            0f + strokeWidth / 2,
            0f + strokeWidth / 2, min - strokeWidth / 2,
            min - strokeWidth / 2
        )
    }

    fun setProgressTextView(textView: TextView){
        progressTextView = textView
    }

    fun setProgressWithAnimation(progress: Float, duration: Long = 500L, interpolator: BaseInterpolator = DecelerateInterpolator()) {
        try {
            animator?.let {
                // Cancelling leaves progress where it stopped, so the new animation continues from
                // that value.
                it.cancel()
            }
        }catch (e:Exception){
            // Animator errors are ignored
        }

        // With only one value given, the animator starts from the current progress and calls
        // setProgress on each frame.
        animator = ObjectAnimator.ofFloat(this, "progress", progress)
        animator!!.duration = duration
        animator!!.interpolator = interpolator
        animator!!.start()
    }




}
