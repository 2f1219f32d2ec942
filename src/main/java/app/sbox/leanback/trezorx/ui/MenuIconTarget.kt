/*
 * A Glide target that receives a bitmap requested at 128 by 128 pixels and sets it as a menu
 * item's icon.
 */
package app.sbox.leanback.trezorx.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.MenuItem
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class MenuIconTarget(
    private val item: MenuItem,
    private val fragment: RowBrowseFragment
): CustomTarget<Bitmap>(128, 128) {
    /**
     * Clearing leaves the current icon in place.
     */
    override fun onLoadCleared(placeholder: Drawable?) {}

    override fun onResourceReady(res: Bitmap, trans: Transition<in Bitmap>?) {
        // Callers load the icon with asBitmap(), so the resource is a Bitmap.
        var icon = res
        // The fragment's resources supply the display density.
        item.icon = BitmapDrawable(
            fragment.resources,
            icon
        )
    }
}
