package com.synedor.leanback.exoplayer.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.sbox.leanback.trezorx.R
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.ui.StyledPlayerControlView

/**
 * The app's control view: ExoPlayer's styled controls with the app's settings popup. The popup
 * first lists the audio and subtitle entries (settingsMenu); picking one lists that kind's tracks
 * (firstSettingAdapter for audio, secondSettingAdapter for subtitles), led by "Auto" or "None".
 */
open class SboxPlayerControlView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : StyledPlayerControlView(context, attrs, defStyleAttr) {

    val settingsMenu = SettingsMenu()
    val firstSettingAdapter = AudioTrackOptions()
    val secondSettingAdapter = TextTrackOptions()
    private val settingsList = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
    val settingsWindow = PopupWindow(settingsList, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

    fun showSettingsAdapter(adapter: RecyclerView.Adapter<*>) {
        settingsList.adapter = adapter
        settingsWindow.dismiss()
        settingsWindow.showAtLocation(this, Gravity.BOTTOM or Gravity.END, 0, 0)
    }

    /** Rebuilds the track lists from the player's current tracks and redraws the controls. */
    fun refreshControls() {
        firstSettingAdapter.update()
        secondSettingAdapter.update()
        invalidate()
    }

    /** One row of the settings popup. Rows of the first list open the matching track list. */
    inner class TrackSelectionHandler(view: View) : RecyclerView.ViewHolder(view) {
        val owner: SboxPlayerControlView get() = this@SboxPlayerControlView
        val mainText: TextView = view.findViewById(R.id.exo_main_text)
        val subText: TextView = view.findViewById(R.id.exo_sub_text)

        init {
            view.setOnClickListener {
                when (bindingAdapterPosition) {
                    0 -> showSettingsAdapter(firstSettingAdapter)
                    1 -> showSettingsAdapter(secondSettingAdapter)
                    else -> settingsWindow.dismiss()
                }
            }
        }
    }

    inner class SettingsMenu : RecyclerView.Adapter<TrackSelectionHandler>() {
        val mainTexts = arrayOf(
            resources.getString(R.string.exo_track_selection_title_audio),
            resources.getString(R.string.exo_track_selection_title_text)
        )
        val subTexts = arrayOf<String?>(null, null)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TrackSelectionHandler(
            LayoutInflater.from(parent.context).inflate(R.layout.exo_styled_settings_list_item, parent, false)
        )

        override fun onBindViewHolder(holder: TrackSelectionHandler, position: Int) {
            holder.mainText.text = mainTexts[position]
            holder.subText.text = subTexts[position] ?: ""
        }

        override fun getItemCount() = mainTexts.size
    }

    /**
     * Track choices of one type. Row 0 is "Auto" (audio: overrides cleared) or "None" (subtitles:
     * the type disabled); the other rows pick one track of a group.
     */
    abstract inner class TrackOptions(private val trackType: Int, private val firstRowText: Int) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val owner: SboxPlayerControlView get() = this@SboxPlayerControlView
        private val choices = ArrayList<Pair<Tracks.Group, Int>>()

        fun update() {
            choices.clear()
            player?.currentTracks?.groups?.forEach { group ->
                if (group.type == trackType) {
                    for (i in 0 until group.length) {
                        if (group.isTrackSupported(i)) choices.add(Pair(group, i))
                    }
                }
            }
            notifyDataSetChanged()
        }

        abstract fun onFirstRowClicked()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.exo_styled_sub_settings_list_item, parent, false)
            ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val text = holder.itemView.findViewById<TextView>(R.id.exo_text)
            if (position == 0) {
                text.text = resources.getString(firstRowText)
                holder.itemView.setOnClickListener { onFirstRowClicked() }
                return
            }
            val (group, index) = choices[position - 1]
            val format = group.getTrackFormat(index)
            text.text = format.label ?: format.language ?: (index + 1).toString()
            holder.itemView.setOnClickListener {
                val player = player ?: return@setOnClickListener
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
                    .setTrackTypeDisabled(trackType, false)
                    .build()
                settingsMenu.subTexts[if (trackType == C.TRACK_TYPE_AUDIO) 0 else 1] = text.text.toString()
                settingsWindow.dismiss()
            }
        }

        override fun getItemCount() = choices.size + 1
    }

    inner class AudioTrackOptions : TrackOptions(C.TRACK_TYPE_AUDIO, R.string.exo_track_selection_auto) {
        override fun onFirstRowClicked() {
            val player = player ?: return
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .build()
            settingsMenu.subTexts[0] = resources.getString(R.string.exo_track_selection_auto)
            settingsWindow.dismiss()
        }
    }

    inner class TextTrackOptions : TrackOptions(C.TRACK_TYPE_TEXT, R.string.exo_track_selection_none) {
        override fun onFirstRowClicked() {
            val player = player ?: return
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
            settingsMenu.subTexts[1] = resources.getString(R.string.exo_track_selection_none)
            settingsWindow.dismiss()
        }
    }

    companion object {
        /** Click on the view's settings button: refreshes the track lists and opens the popup. */
        @JvmStatic
        fun handleClick(view: SboxPlayerControlView, v: View) {
            view.refreshControls()
            view.showSettingsAdapter(view.settingsMenu)
        }

        /** Click on one of the view's buttons; the settings button opens the popup. */
        @JvmStatic
        fun handleViewClick(view: SboxPlayerControlView, v: View) {
            if (v.id == R.id.exo_settings) {
                handleClick(view, v)
            }
        }
    }
}
