/*
 * Handles clicks in the program guide through two shared instances: mode 0 acts on the clicked
 * program cell and any other mode opens the search screen. For a program, the channel is looked up
 * by the entry's channel key. A program that has not started toggles its reminder and redraws the
 * cell, while a started one is played through a DeferredRunnable posted to the cell.
 */
package epg

import android.view.View
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.guide.ProgramItemView
import app.sbox.leanback.trezorx.manager.AlarmManager
import app.channels.ChannelCatalog
import app.splash.SearchFragment
import org.json.JSONObject

class GuideItemClickListener(@JvmField val mode: Int) : View.OnClickListener {
    override fun onClick(v: View) {

        when (mode) {

            0 -> {
                val `entry`: GenreRepository.Program? = (v as ProgramItemView).entry
                if (`entry` != null) {
                    try {
                        // A channel key missing from the catalog makes getJSONObject throw, and
                        // the catch below then ignores the click.
                        val `channel`: JSONObject = ChannelCatalog.getInstance().channelsById.getJSONObject(`entry`.channelKey)
                        // A program that has not started yet toggles its reminder; otherwise its channel is played
                        if (System.currentTimeMillis() < `entry`.startMillis) {
                            if (AlarmManager.getInstance().isScheduled(`entry`.program!!)) {
                                AlarmManager.getInstance().cancelAlarm(`entry`.program!!)
                            } else {
                                AlarmManager.getInstance().scheduleAlarm(`entry`.program!!)
                            }
                            // Redraws the cell with the repository's current visible window and
                            // timeline width after the alarm change.
                            v.setValues(`entry`, GenreRepository.getInstance().visibleStartTime, GenreRepository.getInstance().visibleEndTime, GenreRepository.getInstance().timelineWidth, "")
                        } else {
                            var `delay`: Long = 0
                            // Cells no wider than rippleMaxWidth wait one ripple duration so the
                            // animation can finish before playback; wider cells use a delay of 0.
                            if (`entry`.width() <= v.rippleMaxWidth) {
                                `delay` = v.resources.getInteger(R.integer.program_guide_ripple_anim_duration).toLong()
                            }
                            v.postDelayed(DeferredRunnable(`channel`, 0), `delay`)
                        }
                    } catch (e: Exception) {
                    }
                }
            }

            else -> {
                val `fragment`: Fragment = SearchFragment()
                val `activity`: FragmentActivity = SboxApplication.mainActivity!!
                val `manager`: FragmentManager = `activity`.supportFragmentManager
                val `transaction`: FragmentTransaction = `manager`.beginTransaction()
                `transaction`.setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_right)
                // The search fragment is added over main_frame rather than replacing it, so
                // fragments already there stay in place.
                `transaction`.add(R.id.main_frame, `fragment`)
                `transaction`.commit()
            }


        }

    }

    /**
     * Shared stateless instances, so every cell can reuse the same listener.
     */
    companion object {
        @JvmField
        val PROGRAM_CLICK = GuideItemClickListener(0)

        @JvmField
        val SEARCH_CLICK = GuideItemClickListener(1)
    }
}
