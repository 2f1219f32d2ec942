package app.sbox.leanback.trezorx

import android.view.View

/**
 * 안내메세지 노출 종료
 */
fun PlayerActivity.hideNoti() {
    // GONE rather than INVISIBLE, so the view also gives up its layout space.
    mNotiView.visibility = View.GONE
}
