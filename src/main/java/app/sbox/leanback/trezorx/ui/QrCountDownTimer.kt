/*
 * Ticks once per second, decrementing the QR page's remainingSeconds and showing it as mm:ss (1799
 * shows 29:59). When it finishes, it shows the spinner and calls updateData for a fresh code.
 */
package app.sbox.leanback.trezorx.ui

import android.os.CountDownTimer
import android.view.View

class QrCountDownTimer(val fragment: ProfileFragment.InputQrCodeViewFragment, min:Long) : CountDownTimer(min, 1000){

    override fun onTick(p0: Long) {
        fragment.remainingSeconds--
        val text = String.format("%02d:%02d", fragment.remainingSeconds / 60, fragment.remainingSeconds % 60)
        fragment.timeLabel.text = text
    }

    override fun onFinish() {
        fragment.rootView.visibility = View.GONE
        fragment.busyBar.visibility = View.VISIBLE

        fragment.updateData()
    }
}
