package app.splash

import android.graphics.drawable.Drawable

/**
 * Replaces the background of mBgView with the drawable as given, without scaling.
 */
fun MainFragment.setMainBackground(resource: Drawable) {
    mBgView.background = resource
}
