package app.splash

import android.view.View
import app.channels2.ChannelListAdapter
import app.controls.ClickHost
import app.dialog.MessageDialogFragment
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import com.google.android.exoplayer2.ui.StyledPlayerControlView
import com.synedor.leanback.exoplayer.ui.SboxPlayerControlView

// One click listener type for several targets; kind selects which handler runs.
class ClickDispatcher private constructor(
    val kind: Int,
    val target: Any
) : View.OnClickListener {
    constructor(f: LiveChannelFragment) : this(0, f)

    constructor(c: StyledPlayerControlView) : this(1, c)

    constructor(g: StyledPlayerControlView.b_2) : this(2, g)

    constructor(g: StyledPlayerControlView.j_2) : this(3, g)

    constructor(g: com.google.android.exoplayer2.ui.z_2) : this(4, g)

    constructor(c: SboxPlayerControlView) : this(5, c)

    constructor(g: SboxPlayerControlView.AudioTrackOptions) : this(6, g)

    constructor(g: SboxPlayerControlView.TextTrackOptions) : this(7, g)

    constructor(g: ClickHost) : this(8, g)

    constructor(g: MessageDialogFragment) : this(9, g)

    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val f = target as LiveChannelFragment
                try {
                    val row: Int = f.chGridView.selectedPosition
                    val usedAdapter = f.chGridView.adapter as ChannelListAdapter
                    val channel = usedAdapter.filterChs[row]
                    f.hideChannelPanel()
                    SboxApplication.playerActivity!!.switchChannel(channel)
                } catch (e: Exception) {
                }
            }
            1 -> {
                StyledPlayerControlView.a(target as StyledPlayerControlView, v)
            }

            2 -> {
                val f = target as StyledPlayerControlView.b_2
                val player = f.`this$0$`.T
                if (player != null) {
                    val currentParameters = player.W()
                    val overridesBuilder = currentParameters.B.b()
                    overridesBuilder.b(1)
                    val overrides = overridesBuilder.a()
                    val disabledTrackTypes = HashSet(currentParameters.C)
                    disabledTrackTypes.remove(1)

                    f.`this$0$`.T.U(
                        currentParameters
                            .b()
                            .f(overrides)
                            .d(disabledTrackTypes)
                            .a()
                    )
                    f.`this$0$`.p0.d[1] = f.`this$0$`.resources.getString(
                        com.google.android.exoplayer2.ui.n_2.exo_track_selection_auto
                    )
                    f.`this$0$`.r0.dismiss()
                }
            }

            3 -> {
                val f = target as StyledPlayerControlView.j_2
                val player = f.`this$0$`.T
                if (player != null) {
                    val currentParameters = player.W()
                    val paramsOverride = currentParameters.b()
                    val builder = com.google.common.collect.t_2.a_2<Int>()
                    builder.e(currentParameters.C)
                    builder.b(3)

                    f.`this$0$`.T.U(
                        paramsOverride
                            .d(builder.f())
                            .a()
                    )
                    f.`this$0$`.r0.dismiss()
                }
            }

            4 -> {
                com.google.android.exoplayer2.ui.z_2.a(target as com.google.android.exoplayer2.ui.z_2, v)
            }

            5 -> {
                SboxPlayerControlView.handleViewClick(target as SboxPlayerControlView, v)
            }

            6 -> {
                val g = target as SboxPlayerControlView.AudioTrackOptions
                val player = g.`this$0$`.player
                if (player != null) {
                    val currentParameters = player.W()
                    val overridesBuilder = currentParameters.B.b()
                    overridesBuilder.b(1)
                    val overrides = overridesBuilder.a()
                    val disabledTrackTypes = HashSet(currentParameters.C)
                    disabledTrackTypes.remove(1)
                    g.`this$0$`.player.U(
                        currentParameters.b()
                            .f(overrides)
                            .d(disabledTrackTypes)
                            .a()
                    )
                    g.`this$0$`.settingsMenu.subTexts[1] =
                        g.`this$0$`.resources.getString(R.string.exo_track_selection_auto)
                    g.`this$0$`.settingsWindow.dismiss()
                }
            }

            7 -> {
                val g = target as SboxPlayerControlView.TextTrackOptions
                val player = g.`this$0$`.player
                if (player != null) {
                    val currentParameters = player.W()
                    val paramsOverride = currentParameters.b()
                    val builder = com.google.common.collect.t_2.a_2<Int>()
                    builder.e(currentParameters.C)
                    builder.b(3)
                    g.`this$0$`.player.U(paramsOverride.d(builder.f()).a())
                    g.`this$0$`.settingsWindow.dismiss()
                }
            }

            8 -> {
                ClickHost.handleViewClick(target as ClickHost, v)
            }

            else -> {
                val dialog = target as MessageDialogFragment
                if (dialog.s0) {
                    dialog.t0(false, false)
                }
            }
        }
    }
}
