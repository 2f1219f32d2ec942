/*
 * Each constructor fixes the opcode. An Editable plus a fragment gives 3, and an activity plus a
 * key event gives 2. Task 2 forwards a key event to the player view, and task 3 filters the
 * channel grid. Any other opcode does nothing.
 */
package dispatch2

import android.text.Editable
import android.view.KeyEvent
import app.channels2.ChannelListAdapter
import app.sbox.leanback.trezorx.PlayerActivity
import app.splash.LiveChannelFragment

/** Runs one of several deferred tasks; [opcode] selects the task, [target] and [payload] hold its arguments. */
class DispatchRunnable : Runnable {
    val opcode: Int
    val target: Any?
    val payload: Any?

    override fun run() {
        when (opcode) {
            2 -> {
                val player = target as PlayerActivity
                val event = payload as KeyEvent
                player.playerView!!.dispatchKeyEvent(event)
            }
            3 -> {
                val g = target as Editable?
                val h = payload as LiveChannelFragment
                // A null Editable filters with an empty keyword.
                val keyword = if (g != null) g.toString() else ""
                (h.chGridView.adapter as ChannelListAdapter).applyFilter(keyword)
                // The selection moves to the first item after filtering, so it lands on a row that
                // still exists.
                h.chGridView.setSelectedPosition(0)
            }
        }
    }

    constructor(text: Editable?, fragment: LiveChannelFragment?) {
        opcode = 3
        target = text
        payload = fragment
    }

    constructor(activity: PlayerActivity?, event: KeyEvent?) {
        opcode = 2
        target = activity
        payload = event
    }

}
