/*
 * Holds a per-thread pair of Rects for glyph measurement, which is null until a thread sets one,
 * plus a pass-through to Paint.hasGlyph.
 */
package app.util;

import android.graphics.Paint;
import android.graphics.Rect;

import androidx.core.util.Pair;

public final class PaintUtils {
    public static final ThreadLocal<Pair<Rect, Rect>> sTempRectForGlyphPair =
        new ThreadLocal<>();

    public static class PaintGlyph {

        public static boolean hasGlyph(Paint paint, String string) {
            return paint.hasGlyph(string);
        }
    }


}
