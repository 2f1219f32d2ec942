/*
 * Holds a drawable and, when update is called, sets it as the fragment's mBgView background.
 */
package app.sbox.leanback.trezorx.ui

import android.graphics.drawable.Drawable

internal class BackgroundUpdate(
    private val fragment: TvArchiveFragment,
    private val resource: Drawable,
) {
    fun update() {
        fragment.mBgView.background = resource
    }
}
