/*
 * Runs a program cell's focus action at once when the cell gains focus and, on focus loss, cancels
 * any pending post of that same runnable.
 */
package epg

import android.os.Handler
import android.view.View
import app.sbox.leanback.trezorx.guide.ProgramItemView

object GuideFocusListener : View.OnFocusChangeListener {

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            (v as ProgramItemView).focusRunnable.run()
        } else {
            val `handler`: Handler? = v.handler
            if (`handler` != null) {
                `handler`.removeCallbacks((v as ProgramItemView).focusRunnable)
            }
        }
    }

}
