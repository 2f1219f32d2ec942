package app.sbox.leanback.trezorx.ui

import android.graphics.drawable.Drawable

/**
 * Applies the drawable to bgView, replacing its current background.
 */
fun ProfileFragment.setBackgroundContinuation(resource: Drawable) {
    bgView.setBackground(resource)
}
