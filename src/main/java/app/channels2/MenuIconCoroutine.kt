/*
 * Sets a drawable on an ImageView from a suspend call.
 */
package app.channels2

import android.graphics.drawable.Drawable
import android.widget.ImageView

suspend fun MenuIconCoroutine(img: ImageView, resource: Drawable) {

    img.setImageDrawable(resource)
}
