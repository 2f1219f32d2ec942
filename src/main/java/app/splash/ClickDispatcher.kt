/*
 * Serves the channel panel, the player control view, its audio and text track option lists and a
 * message dialog with one listener class. Each constructor fixes a kind code, and onClick switches
 * on that code. The channel case plays the selected grid channel, and the track cases reset track
 * selection and close the settings window. The dialog case dismisses the dialog when that is
 * allowed.
 */
package app.splash

import android.view.View
import app.channels2.ChannelListAdapter
import app.dialog.MessageDialogFragment
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import com.google.android.exoplayer2.C
import com.synedor.leanback.exoplayer.ui.SboxPlayerControlView

// One click listener type for several targets; kind selects which handler runs.
class ClickDispatcher private constructor(
    val kind: Int,
    val target: Any
) : View.OnClickListener {
    constructor(f: LiveChannelFragment) : this(0, f)

    constructor(c: SboxPlayerControlView) : this(5, c)

    constructor(g: SboxPlayerControlView.AudioTrackOptions) : this(6, g)

    constructor(g: SboxPlayerControlView.TextTrackOptions) : this(7, g)

    constructor(g: MessageDialogFragment) : this(9, g)

    override fun onClick(v: View) {
        when (kind) {
            // The grid's selected position indexes the adapter's filtered list. If the lookup
            // throws, the panel stays open and nothing switches; if switchContents throws, the
            // panel is already hidden.
            0 -> {
                val f = target as LiveChannelFragment
                try {
                    val row: Int = f.chGridView.selectedPosition
                    val usedAdapter = f.chGridView.adapter as ChannelListAdapter
                    val channel = usedAdapter.filterChs[row]
                    f.hideChannelPanel()
                    SboxApplication.playerActivity!!.switchContents(channel)
                } catch (e: Exception) {
                }
            }
            5 -> {
                SboxPlayerControlView.handleViewClick(target as SboxPlayerControlView, v)
            }

            // Clearing audio overrides and re-enabling the type hands audio back to automatic
            // selection, so the second settings entry's subtitle is set to the auto label to
            // match.
            6 -> {
                val g = target as SboxPlayerControlView.AudioTrackOptions
                val player = g.owner.player
                if (player != null) {
                    val currentParameters = player.trackSelectionParameters
                    player.trackSelectionParameters =
                        currentParameters.buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                            .build()
                    g.owner.settingsMenu.subTexts[1] =
                        g.owner.resources.getString(R.string.exo_track_selection_auto)
                    g.owner.settingsWindow.dismiss()
                }
            }

            // Text tracks are turned off outright rather than reset. With no player attached,
            // neither track case closes the settings window.
            7 -> {
                val g = target as SboxPlayerControlView.TextTrackOptions
                val player = g.owner.player
                if (player != null) {
                    val currentParameters = player.trackSelectionParameters
                    player.trackSelectionParameters = currentParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
                    g.owner.settingsWindow.dismiss()
                }
            }

            else -> {
                val dialog = target as MessageDialogFragment
                if (dialog.dismissOnClick) {
                    dialog.dismiss()
                }
            }
        }
    }
}
