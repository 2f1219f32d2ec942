package app.sbox.leanback.trezorx.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.MenuItem
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Glide target that requests a 128 by 128 pixel bitmap and sets it as the menu item's icon,
 * wrapped in a BitmapDrawable built with the fragment's resources; clearing the load leaves the
 * icon unchanged.
 */
class SubRowMenuIconTarget(private val item: MenuItem, private val fragment: SubRowBrowseFragment) :
    CustomTarget<Bitmap>(128, 128) {
    override fun onLoadCleared(placeholder: android.graphics.drawable.Drawable?) {}

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // The caller loads asBitmap(), so the resource is a Bitmap.
        val bitmap = resource
        val bitmapDrawable = BitmapDrawable(fragment.resources, bitmap)
        item.icon = bitmapDrawable
    }
}
