/*
 * Shows the QR page's error panel, hiding both its content and spinner.
 */
package app.sbox.leanback.trezorx.ui

import android.view.View

suspend fun showQrError(fragment: ProfileFragment.InputQrCodeViewFragment) {
    fragment.rootView.visibility = View.GONE
    fragment.busyBar.visibility = View.GONE
    fragment.errRootView.visibility = View.VISIBLE
}
