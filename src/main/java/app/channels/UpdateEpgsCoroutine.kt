/*
 * Tells each registered listener about the channel, then refreshes the matching guide items while
 * the EPG helper is showing.
 */
package app.channels

import app.sbox.leanback.trezorx.SboxApplication
import epg.GenreRepository
import epg.GuideItem

fun updateEpgs(repository: EpgRepository, chId: String) {
    // Notify listeners for this channel
    for (listener in repository.listeners) {
        listener.onEpgUpdated(chId)
    }
    try {
        // The !! throws when there is no player activity or helper, and the outer catch returns
        // quietly after the listeners have already been told.
        val epgHelper = SboxApplication.playerActivity!!.epgHelper!!

        if (epgHelper.isShowing()) {
            val genre = GenreRepository.getInstance()
            if (genre.isChannelKnown(chId)) {
                for (item in genre.items) {
                    try {
                        val id = (item as GuideItem).channelId
                        // contains is a substring test, so chId "1" also matches "12".
                        if (id.contains(chId)) {
                            item.updateEpg()
                        }
                    } catch (e1: Exception) {
                    }
                }
            }
        }
    } catch (e: Exception) {
    }
}
