package app.sbox.leanback.trezorx.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.MenuItem
import k4.g_2
import l4.d_2

class MenuIconTarget(
    private val item: MenuItem,
    private val fragment: RowBrowseFragment
): g_2(128, 128) {
    override fun onResourceReady(res: Any, trans: d_2<in Any?>?) {
        // Any resource that is not a Bitmap throws ClassCastException here.
        var icon = res as Bitmap
        item.icon = BitmapDrawable(
            fragment.resources,
            icon
        )
    }
}
