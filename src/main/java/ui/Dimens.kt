package ui

import android.content.Context
import android.util.TypedValue

// dp to pixels for the context's display.
fun toPx(dp: Float, context: Context): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
}
