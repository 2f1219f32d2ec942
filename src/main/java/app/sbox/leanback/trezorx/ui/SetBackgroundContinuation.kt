package app.sbox.leanback.trezorx.ui

import android.graphics.drawable.Drawable

/**
 * Applies the drawable to mBgView, replacing its current background.
 */
fun ProfileFragment.setBackgroundContinuation(resource: Drawable) {
    mBgView.setBackground(resource)
}
