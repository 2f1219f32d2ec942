package app.sbox.leanback.trezorx.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.MenuItem
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class MenuIconTarget(
    private val item: MenuItem,
    private val fragment: RowBrowseFragment
): SimpleTarget<Any>(128, 128) {
    override fun onResourceReady(res: Any, trans: Transition<in Any>?) {
        // Any resource that is not a Bitmap throws ClassCastException here.
        var icon = res as Bitmap
        item.icon = BitmapDrawable(
            fragment.resources,
            icon
        )
    }
}
