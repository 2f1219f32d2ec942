/*
 * Rebuilds the EPG grid for one channel with a fresh EpgAdapter, selects its first entry, and
 * shows the EPG view only when there are entries. With no entries and fetchMissingEpg set, it may
 * queue the channel for download before hiding the view.
 */
package app.splash

import android.view.View
import app.channels.ChannelCatalog
import app.channels.EpgRepository
import app.channels2.EpgAdapter

class EpgLoadRunnable(
    val fragment: LiveChannelFragment,
    val channelId: String,
    val fetchMissingEpg: Boolean
) : Runnable {
    override fun run() {
        try {
            // Any exception, for example from requireContext once the fragment is detached, ends
            // the run without touching visibility.
            fragment.epgGridView.setAdapter(EpgAdapter(fragment.requireContext(), channelId, fragment))
            (fragment.epgGridView.adapter as EpgAdapter).notifyDataSetChanged()
            fragment.epgGridView.setSelectedPosition(0)

            val cnt = (fragment.epgGridView.adapter as EpgAdapter).itemCount
            if (cnt > 0) {
                fragment.mEpgView.visibility = View.VISIBLE
            } else {
                if (fetchMissingEpg) {
                    val ch = ChannelCatalog.getInstance().channelsById.getJSONObject(channelId)
                    // A null or unreadable epgId yields an empty string, so such a channel is
                    // never queued.
                    val epgId = try {
                        if (!ch.isNull("epgId")) ch.getString("epgId") else ""
                    } catch (e: Exception) {
                        ""
                    }
                    // Queue the channel for an EPG download if it has an EPG id but no data yet
                    if (epgId.isNotEmpty() && !EpgRepository.getInstance().epgCache.has(channelId)) {
                        EpgRepository.getInstance().viewModel.pendingChannelIds.offer(channelId)
                    }
                }
                fragment.mEpgView.visibility = View.GONE
            }
        } catch (e: Exception) {
        }
    }
}
