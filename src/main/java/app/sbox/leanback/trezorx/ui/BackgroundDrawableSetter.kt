/*
 * Sets the fragment's root view background to the drawable supplied at construction whenever run
 * is called.
 */
package app.sbox.leanback.trezorx.ui

import android.graphics.drawable.Drawable

class BackgroundDrawableSetter(
    private val fragment: SubRowBrowseFragment,
    private val resource: Drawable
) {
    fun run() {
        fragment.rootView.background = resource
    }
}
