package epg

import app.channels.ChannelCatalog
import app.channels.EpgRepository
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Data model of the programme guide: the genre (channel group) ids, the channels shown for the
 * chosen genre, every channel's programmes read from EpgRepository over [startTime, endTime], and
 * the visible time window that the timeline and the rows scroll to.
 */
class GenreRepository private constructor() {

    /** A cell of the guide: one programme, or a gap when [program] is null, of channel [channelKey]. */
    class Program(val channelKey: String, val program: JSONObject?, val startMillis: Long, val endMillis: Long) {
        /** Width in pixels, taken from absolute positions so cells line up with the timeline. */
        fun width(): Int = TimelineScale.toPixels(endMillis) - TimelineScale.toPixels(startMillis)

        fun isCurrent(): Boolean = System.currentTimeMillis() in startMillis until endMillis
    }

    /** One programme as loaded for the guide; [details] is its EPG object, null for a blank entry. */
    class GuideProgram(val channelId: String, val title: String?, val startTime: Long, val endTime: Long, val details: JSONObject?) {
        constructor(channelId: String, startTime: Long, endTime: Long) : this(channelId, null, startTime, endTime, null)
    }

    /** Told when the visible time range or the genre list changes. */
    abstract class Listener {
        open fun onUpdate() {}
    }

    /** Told when the table entries were rebuilt. */
    interface ProgramListener {
        fun refresh()
    }

    var startTime: Long = 0
    var endTime: Long = 0
    var visibleStartTime: Long = 0
    var visibleEndTime: Long = 0
    var genreId: String = "*"
    var channels: ArrayList<JSONObject> = ArrayList()
    var visibleChannels: ArrayList<JSONObject> = ArrayList()
    val programsByChannel: MutableMap<String, MutableList<GuideProgram>> = HashMap()
    private val entriesByChannel = HashMap<String, List<Program>>()
    private var genres: List<String> = ArrayList()
    private var active = false

    val listeners = CopyOnWriteArrayList<Listener>()
    val programListeners = CopyOnWriteArrayList<ProgramListener>()
    /** The rows now bound in the guide; UpdateEpgsCoroutine refreshes those of an updated channel. */
    val items = CopyOnWriteArrayList<GuideItem>()

    /** Pixel width of the visible time window. */
    val timelineWidth: Int
        get() = TimelineScale.toPixels(visibleEndTime) - TimelineScale.toPixels(visibleStartTime)

    /** Takes the genre ids from the channel catalogue, in the order of its group keys. */
    fun build() {
        genres = ArrayList(ChannelCatalog.getInstance().groupKeys)
    }

    fun getGenres(): List<String> = genres

    fun isChannelKnown(id: String): Boolean = programsByChannel.containsKey(id)

    fun setActive(b: Boolean) {
        active = b
    }

    fun isActive(): Boolean = active

    /**
     * Programmes of a channel from startTime on, in start order, overlaps cut and gaps filled with
     * blank entries; the first one is clipped to startTime.
     */
    fun loadPrograms(id: String): MutableList<GuideProgram> {
        val list = ArrayList<GuideProgram>()
        val progs = EpgRepository.getInstance().getProgramsAfter(id, startTime)
        progs.sortBy { it.optLong("startUtcMs") }
        var last = startTime
        for (p in progs) {
            val start = Math.max(p.optLong("startUtcMs"), last)
            val end = p.optLong("endUtcMs")
            if (end <= start) continue
            if (start > last) list.add(GuideProgram(id, last, start))
            val title = if (p.isNull("title")) null else p.optString("title")
            list.add(GuideProgram(id, title, start, end, p))
            last = end
        }
        return list
    }

    /** Rebuilds the table entries of every loaded channel. */
    fun updatePrograms() {
        entriesByChannel.clear()
        for ((id, programs) in programsByChannel) {
            entriesByChannel[id] = toEntries(id, programs)
        }
    }

    private fun toEntries(id: String, programs: List<GuideProgram>): List<Program> {
        val entries = ArrayList<Program>()
        for (p in programs) {
            val start = Math.max(p.startTime, startTime)
            val end = Math.min(p.endTime, endTime)
            if (end > start) entries.add(Program(id, p.details, start, end))
        }
        if (entries.isEmpty()) entries.add(Program(id, null, startTime, endTime))
        return entries
    }

    /** Ends an update: the genre list follows the catalogue again and listeners are told. */
    fun finishUpdate() {
        build()
        for (l in listeners) l.onUpdate()
    }

    /** The cells of a channel; a channel with nothing loaded gets one blank cell. */
    fun getEntries(id: String): List<Program> =
        entriesByChannel[id] ?: listOf(Program(id, null, startTime, endTime))

    /** Reloads one channel's programmes after an EPG update, padded to the end time. */
    fun reloadChannel(id: String) {
        val programs = loadPrograms(id)
        if (programs.isEmpty()) {
            programs.add(GuideProgram(id, startTime, endTime))
        } else if (programs[programs.size - 1].endTime < endTime) {
            programs.add(GuideProgram(id, programs[programs.size - 1].endTime, endTime))
        }
        programsByChannel[id] = programs
        entriesByChannel[id] = toEntries(id, programs)
    }

    fun setTimeRange(start: Long, end: Long) {
        visibleStartTime = start
        visibleEndTime = end
        for (l in listeners) l.onUpdate()
    }

    /** Shifts the visible window by [delta] ms, kept inside [startTime, endTime]. */
    fun scrollTime(delta: Long) {
        val span = visibleEndTime - visibleStartTime
        val start = Math.max(startTime, Math.min(visibleStartTime + delta, endTime - span))
        if (start != visibleStartTime) setTimeRange(start, start + span)
    }

    /** Shows the channels of group [g] ("*" for all); history copies map back to the catalogue's channels. */
    fun filterByGenre(g: String) {
        genreId = g
        val catalog = ChannelCatalog.getInstance()
        if (g == "*") {
            visibleChannels = channels
        } else {
            val list = ArrayList<JSONObject>()
            val group = catalog.groupMap.opt(g) as? List<*>
            if (group != null) {
                for (c in group) {
                    if (c !is JSONObject) continue
                    list.add(catalog.channelsById.optJSONObject(c.optString("id")) ?: c)
                }
            }
            visibleChannels = list
        }
        for (l in programListeners) l.refresh()
    }

    fun addListener(l: Listener) {
        if (!listeners.contains(l)) listeners.add(l)
    }

    companion object {
        /** The grid starts at least this long before now, on a half hour. */
        @JvmField
        val TIME_OFFSET: Long = TimeUnit.MINUTES.toMillis(1)

        @Volatile
        private var INSTANCE: GenreRepository? = null

        @JvmStatic
        fun getInstance(): GenreRepository =
            INSTANCE ?: synchronized(this) { INSTANCE ?: GenreRepository().also { INSTANCE = it } }
    }
}
