package epg

/** A guide row bound to a channel, refreshed when that channel's EPG is updated. */
interface GuideItem {
    val channelId: String

    fun updateEpg()
}
