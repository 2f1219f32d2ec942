/*
 * Serves as one click listener for six different screens. The constructor that is called stores
 * its argument as target and fixes a kind code (0, 1, 2, 3, 7 or 8). onClick switches on that code
 * and casts target back to the type that constructor accepted. The actions are: clearing every
 * group flag and redrawing the visible labels, opening a PIN dialog, emptying a code field,
 * restarting QR polling, passing the click to the player controls, or picking a settings sub-list.
 */
package app.splash

import android.view.View
import app.sbox.leanback.trezorx.ui.ProfileFragment
import com.synedor.leanback.exoplayer.ui.SboxPlayerControlView
import app.dialog.PinCodeDialogFragment
import app.channels2.CategoryViewHolder
import app.channels2.GroupAdapter

class DispatchClickListener : View.OnClickListener {

    /**
     * The constructors are the only thing that pairs this value with kind, so any new constructor
     * needs a new when branch with a code that is not already used.
     */
    val target: Any
    /**
     * Any value other than 0, 1, 2, 3, 7 or 8 makes onClick do nothing.
     */
    val kind: Int

    constructor(target: GroupSetFragment) {
        this.target = target
        kind = 0
    }

    constructor(target: MainFragment) {
        this.target = target
        kind = 1
    }

    constructor(target: ProfileFragment.InputCodeViewFragment) {
        this.target = target
        kind = 2
    }

    constructor(target: ProfileFragment.InputQrCodeViewFragment) {
        this.target = target
        kind = 3
    }

    constructor(target: SboxPlayerControlView) {
        this.target = target
        kind = 7
    }

    constructor(target: SboxPlayerControlView.TrackSelectionHandler) {
        this.target = target
        kind = 8
    }

    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                val cur = target as GroupSetFragment
                // The cast throws ClassCastException if the list is showing some other adapter.
                val ga = cur.recyclerView.getAdapter() as GroupAdapter
                // Clear every group in the filter map
                run {
                    val iter = ga.settings.keys()
                    while (iter.hasNext()) {
                        val k = iter.next()
                        // Only keys that already exist are overwritten, so no group is added or
                        // removed.
                        ga.settings.put(k, false)
                    }
                }
                // Throws if channelFragment was never set. The rebind below uses that fragment's
                // list, not cur.recyclerView.
                val fragment = ga.channelFragment!!
                val recyclerView = fragment.recyclerView
                // Rebinds the laid-out holder of each group, positions 0 until groups.size, so every
                // visible label shows the cleared value without waiting for a scroll.
                run {
                    var i = 0
                    val l = ga.groups.size
                    while (i < l) {
                        // The result is null for positions that are not laid out, and as? also
                        // turns any other holder type into null, so both are skipped.
                        val cvh = recyclerView.findViewHolderForAdapterPosition(i) as? CategoryViewHolder
                        val group = ga.groups[i]
                        cvh?.bindLabel(group, false)
                        i += 1
                    }
                }
            }
            1 -> {
                val cur = target as MainFragment
                val manager = cur.requireActivity().supportFragmentManager
                // Wrapping cur makes the dialog's result reach this MainFragment through the
                // callback.
                val resultListener = SettingsCallback(cur)
                val dialog = PinCodeDialogFragment()
                dialog.callback = resultListener
                dialog.show(manager, null)
            }
            2 -> {
                val cur = target as ProfileFragment.InputCodeViewFragment
                // Passing null empties the field.
                cur.codeEdit.setText(null)
            }
            3 -> {
                val cur = target as ProfileFragment.InputQrCodeViewFragment
                // The old job, the polling and the progress animation are stopped before the busy
                // bar is shown and updateData is called.
                cur.updateJob?.cancel(null)
                cur.pollViewModel.cancelPolling()
                cur.timeProgressBar.cancelAnimation()
                cur.busyBar.visibility = View.VISIBLE
                cur.updateData()
            }
            7 -> {
                val cur = target as SboxPlayerControlView
                // Throws if onClick is called with a null view.
                SboxPlayerControlView.handleClick(cur, view!!)
            }
            8 -> {
                val h = target as SboxPlayerControlView.TrackSelectionHandler
                val controlView = h.owner
                // Position 0 and 1 open a settings sub-list, anything else closes the window
                val adapter = when (h.bindingAdapterPosition) {
                    0 -> controlView.firstSettingAdapter
                    1 -> controlView.secondSettingAdapter
                    else -> {
                        controlView.settingsWindow.dismiss()
                        return
                    }
                }
                controlView.showSettingsAdapter(adapter)
            }
        }
    }
}
