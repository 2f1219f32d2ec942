/*
 * Sets the given drawable as the icon image inside the fragment's profile view.
 */
package app.splash

import android.graphics.drawable.Drawable

private suspend fun applyIcon(fragment: MainFragment, resource: Drawable) {
    fragment.profileView.iconImg.setImageDrawable(resource)
}
