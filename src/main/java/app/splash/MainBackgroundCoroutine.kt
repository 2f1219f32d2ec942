package app.splash

import android.graphics.drawable.Drawable

/**
 * Replaces the background of bgView with the drawable as given, without scaling.
 */
fun MainFragment.setMainBackground(resource: Drawable) {
    bgView.background = resource
}
