package com.synedor.leanback.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import handlers.Styleables;

/**
 * Displays text with stroke and fill
 */
public final class OutlineTextView extends AppCompatTextView {

    // Attributes
    public float strokeWidth;
    /**
     * Applied by applyStroke; the setters below do not redraw, so a new value shows on the next
     * draw.
     */
    public int strokeColor;
    public int textColor;

    public float shadowRadius;
    public float shadowDx;
    public float shadowDy;
    public int shadowColor;


    /**
     * This constructor reads no attributes, so textColor stays 0 until setTextColor is called.
     */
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
        // Keeps the color set by the super constructor so the fill pass can restore it after the
        // stroke pass replaces it.
        textColor = getCurrentTextColor();

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.TextViewOutline);
            if (a.hasValue(5)) {
                strokeWidth = a.getDimension(5, 0f);
            }
            if (a.hasValue(4)) {
                strokeColor = a.getColor(4, 0);
            }
            // The shadow fields stay zero unless at least one shadow attribute is present.
            if (a.hasValue(3)
                    || a.hasValue(1)
                    || a.hasValue(2)
                    || a.hasValue(0)) {

                shadowRadius = a.getFloat(3, 0f);
                shadowDx = a.getFloat(1, 0f);
                shadowDy = a.getFloat(2, 0f);
                shadowColor = a.getColor(0, 0);
            }

            a.recycle();
        }
    }

    /**
     * Calls super.setTextColor so textColor keeps the fill color. The shadow is cleared so it is
     * drawn only under the fill.
     */
    public final void applyStroke() {
        TextPaint paint = getPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        super.setTextColor(strokeColor);
        setShadowLayer(0f, 0f, 0f, 0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Two passes on the same canvas: the outline first, then the fill on top of it.
        applyStroke();
        super.onDraw(canvas);

        TextPaint paint = getPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0f);
        super.setTextColor(textColor);

        // The shadow is set only for the fill pass; applyStroke clears it again before the next
        // outline pass.
        setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);

        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Leaves the paint in stroke mode after measuring. onDraw sets the mode again before each
        // pass.
        applyStroke();
    }

    public final void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public final void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * Stores the color so onDraw restores it as the fill after the stroke pass.
     */
    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        this.textColor = color;
    }
}
