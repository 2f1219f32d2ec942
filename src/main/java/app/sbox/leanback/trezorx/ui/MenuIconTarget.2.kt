package app.sbox.leanback.trezorx.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.MenuItem
import k4.g_2
import l4.d_2

class MenuIconTarget(private val item: MenuItem, private val fragment: SubRowBrowseFragment) :
    g_2(128, 128) {

    override fun d(resource: Any, transition: d_2?) {
        // The resource must be a Bitmap; any other type throws.
        val bitmap = resource as Bitmap
        // Uses the fragment's resources so the icon matches the screen density.
        val bitmapDrawable = BitmapDrawable(fragment.resources, bitmap)
        item.icon = bitmapDrawable
    }
}
