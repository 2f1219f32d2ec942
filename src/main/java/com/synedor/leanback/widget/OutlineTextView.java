/*
 * Text view that paints each frame twice: first an outline using the stroke width and color, then
 * the fill in the text color with an optional shadow on top. Stroke and shadow values are read
 * once from the TextViewOutline styleable, in the two-argument constructor only. Paint style and
 * color are switched through super.setTextColor, so the stored fill color survives the stroke
 * pass.
 */
package com.synedor.leanback.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.sbox.leanback.trezorx.R;

/**
 * Displays text with stroke and fill
 */
public final class OutlineTextView extends AppCompatTextView {

    // Attributes
    public float strokeWidth;
    public int strokeColor;
    public int textColor;

    public float shadowRadius;
    public float shadowDx;
    public float shadowDy;
    public int shadowColor;


    public OutlineTextView(Context context) {
        super(context);
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setAttributes(attrs);
    }

    // Indexes follow the TextViewOutline styleable
    private void setAttributes(AttributeSet attrs) {
        strokeWidth = 0f;
        strokeColor = 0;
        // The fill color starts as whatever the TextView resolved from its own attributes, so
        // android:textColor still applies.
        textColor = getCurrentTextColor();

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TextViewOutline);
            if (a.hasValue(R.styleable.TextViewOutline_strokeWidth)) {
                strokeWidth = a.getDimension(R.styleable.TextViewOutline_strokeWidth, 0f);
            }
            if (a.hasValue(R.styleable.TextViewOutline_strokeColor)) {
                strokeColor = a.getColor(R.styleable.TextViewOutline_strokeColor, 0);
            }
            // The shadow values are read together only if any shadow attribute is present;
            // otherwise all stay 0. They are read with getFloat, so they are raw numbers, not
            // scaled dimensions.
            if (a.hasValue(R.styleable.TextViewOutline_shadowRadius)
                    || a.hasValue(R.styleable.TextViewOutline_shadowDx)
                    || a.hasValue(R.styleable.TextViewOutline_shadowDy)
                    || a.hasValue(R.styleable.TextViewOutline_shadowColor)) {

                shadowRadius = a.getFloat(R.styleable.TextViewOutline_shadowRadius, 0f);
                shadowDx = a.getFloat(R.styleable.TextViewOutline_shadowDx, 0f);
                shadowDy = a.getFloat(R.styleable.TextViewOutline_shadowDy, 0f);
                shadowColor = a.getColor(R.styleable.TextViewOutline_shadowColor, 0);
            }

            // recycle returns the TypedArray to the pool, so it must not be read afterwards.
            a.recycle();
        }
    }

    public final void applyStroke() {
        TextPaint paint = getPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        // Calls super directly so the overridden setTextColor does not overwrite textColor with
        // the stroke color.
        super.setTextColor(strokeColor);
        // A zero radius clears the shadow, so the outline pass draws without one.
        setShadowLayer(0f, 0f, 0f, 0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Order matters: the stroke pass draws first, so the fill drawn afterwards covers the
        // inner half of the stroke.
        applyStroke();
        super.onDraw(canvas);

        TextPaint paint = getPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0f);
        super.setTextColor(textColor);

        // A radius of 0 removes the shadow, so the fill is drawn plainly when no shadow attributes
        // were set.
        setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);

        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Leaves the paint in stroke state after measuring; onDraw sets the state it needs before
        // each pass.
        applyStroke();
    }

    public final void setStrokeColor(int strokeColor) {
        // The stroke setters only store the value. They take effect on the next draw and request
        // no redraw themselves.
        this.strokeColor = strokeColor;
    }

    public final void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // Stores the fill color used by onDraw's second pass.
        this.textColor = color;
    }
}
