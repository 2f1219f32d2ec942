/*
 * Fills the QR page with a fetched code and must run on the main thread, since it changes views.
 * It cancels any earlier timer and restarts a 60 × 30 = 1800 second countdown. That countdown
 * drives both the circular progress animation, from full to zero over 1,800,000 ms, and a new
 * QrCountDownTimer.
 */
package app.sbox.leanback.trezorx.ui

import android.graphics.drawable.Drawable
import android.text.Html
import android.view.View
import android.view.animation.LinearInterpolator
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication

suspend fun showQr(fragment: ProfileFragment.InputQrCodeViewFragment, drawable: Drawable, actWebAddr: String, tempCode: String) {
    fragment.qrImage.setImageDrawable(drawable)
    fragment.errRootView.visibility = View.GONE
    fragment.rootView.visibility = View.VISIBLE
    fragment.busyBar.visibility = View.GONE

    // The message is formatted with the address first and the code second, then parsed as HTML.
    var str = SboxApplication.appContext.getString(R.string.msg_input_web_msg)
    val html = String.format(str, actWebAddr, tempCode)
    fragment.msgLabel.text = Html.fromHtml(html)
    fragment.urlLabel.text = actWebAddr
    fragment.codeLabel.text = tempCode

    fragment.countDownTimer?.cancel()
    fragment.remainingSeconds = 60 * 30

    fragment.timeProgressBar.max = fragment.remainingSeconds
    fragment.timeProgressBar.cancelAnimation()
    fragment.timeProgressBar.progress = fragment.remainingSeconds.toFloat()
    fragment.timeProgressBar.setProgressWithAnimation(
        0f, fragment.remainingSeconds * 1000L,
        LinearInterpolator()
    )

    fragment.countDownTimer =
        QrCountDownTimer(fragment, fragment.remainingSeconds * 1000L)
            .start()

}
