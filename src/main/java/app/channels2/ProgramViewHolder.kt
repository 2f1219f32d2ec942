/*
 * Fills one program guide row from a program JSONObject: title, start and end times, description,
 * alarm marker and logo. Clicking a program that has not started yet toggles its alarm and rebinds
 * the row. Clicking any other program loads its channel in the player and closes the channel
 * panel. Focus shows the description and a live marker. bindProgram must run before clicks or
 * focus changes, since program is lateinit.
 */
package app.channels2

import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.channels.ChannelCatalog
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.manager.AlarmManager
import app.splash.LiveChannelFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import org.json.JSONObject
import epg.TimeFormatter
import java.util.Date

class ProgramViewHolder(itemView: View, var fragment: LiveChannelFragment?) : RecyclerView.ViewHolder(itemView),
        View.OnFocusChangeListener, View.OnClickListener, View.OnLongClickListener, View.OnKeyListener {

    lateinit var program: JSONObject

    fun bindProgram(program: JSONObject) {
        this.program = program

        itemView.findViewById<TextView>(R.id.profileName).text = try { if (!program.isNull("title")) {
            program.getString("title")
        } else { null }} catch (e: Exception) { null }

        // A missing start or end time is formatted as 0.
        itemView.findViewById<TextView>(R.id.codeName).text = TimeFormatter.format(try { program.getLong("startUtcMs") } catch (e: Exception) { 0 })
        itemView.findViewById<TextView>(R.id.epgEndTime).text = TimeFormatter.format(try { program.getLong("endUtcMs") } catch (e: Exception) { 0 })

        val epgDescTxt = itemView.findViewById<TextView>(R.id.epgDesc)
        epgDescTxt.text = try { if (!program.isNull("desc")) {
            program.getString("desc")
        } else { "" }} catch (e: Exception) { "" }
        // Shows a placeholder string when "desc" is null, missing or an empty string.
        if (epgDescTxt.text.isEmpty()) {
            epgDescTxt.text = SboxApplication.appContext.resources.getString(R.string.program_title_for_no_information)
        }

        // 알람 표시
        val alarmImgView = itemView.findViewById<ImageView>(R.id.alarmImg)
        // The marker follows AlarmManager's current schedule, so rebinding after a toggle
        // refreshes it.
        if (AlarmManager.getInstance().isScheduled(this.program)) {
            alarmImgView.visibility = View.VISIBLE
        } else {
            alarmImgView.visibility = View.GONE
        }

        // 채널 로고 가져오기
        var iconUrlStr = try { if (!program.isNull("icon")) {
            program.getString("icon")
        } else { "" }} catch (e: Exception) { "" }

        // 채널 로고 표시
        val logoImgView = itemView.findViewById<ImageView>(R.id.logoImg)
        if (iconUrlStr?.isNotEmpty() == true) {
            try {
                // Width is limited to 128 pixels and the height keeps the source size. An
                // exception from the load leaves the logo's visibility unchanged.
                Glide.with(SboxApplication.appContext)
                    .load(iconUrlStr)
                    .override(128, Target.SIZE_ORIGINAL)
                    .into(logoImgView)
                logoImgView.visibility = View.VISIBLE

            } catch (e: Exception) {

            }
        } else {
            logoImgView.visibility = View.GONE
        }

        itemView.setOnFocusChangeListener(this)
        itemView.setOnClickListener(this)
    }

    /**
     * Only playing looks the channel up, so an alarm toggle needs no catalog entry for channelId.
     */
    override fun onClick(view: View?) {
        val startTime: Long = try { program.getLong("startUtcMs") } catch (e: Exception) { 0 }

        // A program starting in the future toggles its alarm. If startUtcMs is missing, startTime
        // is 0, so the click always takes the playback branch.
        if (System.currentTimeMillis() < startTime) {

            if (AlarmManager.getInstance().isScheduled(program)) {
                AlarmManager.getInstance().cancelAlarm(program)
            } else {
                AlarmManager.getInstance().scheduleAlarm(program)
            }
            // Rebinding redraws the alarm marker for the new schedule state.
            bindProgram(program)

        } else {
            val epgJSONObj = ChannelCatalog.getInstance().channelsById
            // getJSONObject throws JSONException if channelsById has no entry for the id,
            // including the empty id used when channelId is absent. Nothing here catches it.
            val channel = epgJSONObj.getJSONObject(try { if (!program.isNull("channelId")) {
                program.getString("channelId")
            } else { "" }} catch (e: Exception) { "" })

            // Loads the channel first, so that loadCurrentChannel and the grid refresh see the new
            // channel before the panel hides.
            SboxApplication.playerActivity!!.loadContents(channel, true)

            fragment!!.loadCurrentChannel()

            (fragment!!.chGridView.adapter as ChannelListAdapter).notifyDataSetChanged()
            fragment!!.hideChannelPanel()
        }
    }

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        val epgDescScrView = itemView.findViewById<View>(R.id.epgDescView)
        val liveFlagView = itemView.findViewById<View>(R.id.isLiveView)
        val titleTxtView = itemView.findViewById<TextView>(R.id.profileName)

        if (hasFocus) {
            titleTxtView?.setTextColor(SboxApplication.appContext.resources.getColor(R.color.program_guide_table_header_column_channel_name_text_color))

            val startTime: Long = try { program.getLong("startUtcMs") } catch (e: Exception) { 0 }
            val endTime: Long = try { program.getLong("endUtcMs") } catch (e: Exception) { 0 }

            val now = Date().time
            // The range is half-open. With start 1000 and end 2000, now 1999 shows the live marker
            // and now 2000 hides it. If both times are missing, both are 0, so the marker never
            // shows.
            if (now >= startTime && now < endTime) {
                liveFlagView?.visibility = View.VISIBLE
            } else {
                liveFlagView?.visibility = View.INVISIBLE
            }
            // The description area is visible only while the row has focus.
            epgDescScrView?.visibility = View.VISIBLE
        } else {
            epgDescScrView?.visibility = View.GONE
            titleTxtView?.setTextColor(SboxApplication.appContext.resources.getColor(R.color.program_guide_side_panel_text_color_unfocused))
        }
    }

    /**
     * Returning false leaves key events unconsumed, so default handling proceeds.
     */
    override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }

    /**
     * Returning false leaves long clicks unconsumed, so any default handling still applies.
     */
    override fun onLongClick(view: View?): Boolean {
        return false
    }

}
