/*
 * Sets the referenced view's background to the drawable; a null reference throws.
 */
package app.splash

import android.graphics.drawable.Drawable
import android.view.View
import kotlin.jvm.internal.Ref

fun setSearchBackground(view: Ref.ObjectRef<View?>, resource: Drawable) {
    view.element!!.background = resource
}
