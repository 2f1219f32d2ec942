/*
 * Calls the xt.getSeriesInfo API for the fragment's current item and turns the reply into a result
 * with an optional mediaInfo and a seasons list. Each season in that list is an xtFolder holding
 * its episode objects under list. The request fields come from the XtreamSeriesProvider registered
 * under key, after setCurrentItem is handed the fragment's contents. Season metadata is first
 * collected into a map keyed by season number. The keys of the episodes object are then matched
 * against that map, and a placeholder season is made for any key that finds no match. run works
 * synchronously, and LoadSeriesDataCoroutine calls it on Dispatchers.IO.
 */
package app.sbox.leanback.trezorx.ui

import api.ApiClient
import handlers.JsonObjectsKt.jsonOf
import app.channels.ContentsManager
import storage.JsonUtils
import app.vod.xtream.XtreamSeriesProvider
import org.json.JSONArray
import org.json.JSONObject

/** Fetches the series info of the current contents and builds its seasons and episodes. */
class SeriesInfoFetcher(
    private val key: String,
    private val fragment: ContentsDetailFragment.ContentRowsFragment,
) {
    /**
     * A missing id returns an empty result. The provider cast and the request sit outside the big
     * try, so their exceptions leave run. Failures inside that try return whatever result already
     * holds.
     */
    fun run(): JSONObject {
        val manager = ContentsManager.getInstance()
        val xs = manager.clients[key] as XtreamSeriesProvider
        // A failure here is ignored, and the request is still built from the provider's getters.
        try { xs.setCurrentItem(fragment.mContents) } catch (_: Exception) {}
        val contents = fragment.mContents
        val result = JSONObject()
        var id = ""
        try { if (!contents.isNull("id")) id = contents.getString("id") } catch (_: Exception) {}
        if (id.isEmpty()) return result

        val data = jsonOf("function", "xt.getSeriesInfo")
        data.put("bu", xs.getQuery())
        data.put("i", xs.getCategory())
        data.put("p", xs.getTitle())
        data.put("id", id)
        data.put("secLevel", xs.getCount())
        data.put("ip", manager.ip)
        // pfxKey is optional, and a failing getFolder just leaves it out.
        try { data.put("pfxKey", xs.getFolder()) } catch (_: Exception) {}

        val response = ApiClient.request(data, 0)

        try {
            val mediaInfo = JSONObject()
            val info = JsonUtils.getObject(response, "info")

            if (info != null && info.length() > 0) {
                // Each text field is stored trimmed and only when it is non-empty. cast is stored
                // as actor and genre as genres.
                var s = JsonUtils.getString(info, "plot", "")!!
                if (s.isNotEmpty()) mediaInfo.put("plot", s.trim())
                s = JsonUtils.getString(info, "director", "")!!
                if (s.isNotEmpty()) mediaInfo.put("director", s.trim())
                s = JsonUtils.getString(info, "cast", "")!!
                if (s.isNotEmpty()) mediaInfo.put("actor", s.trim())
                s = JsonUtils.getString(info, "genre", "")!!
                if (s.isNotEmpty()) mediaInfo.put("genres", s.trim())
                // Either spelling of the release date key is accepted. The year is the text before
                // the first hyphen, so "2019-05-03" gives 2019. An unparsable prefix leaves year
                // unset.
                var d = JsonUtils.getString(info, "releasedate", "")!!
                if (d.isEmpty()) d = JsonUtils.getString(info, "releaseDate", "")!!
                if (d.isNotEmpty()) { try { mediaInfo.put("year", d.split("-")[0].toInt()) } catch (_: Exception) {} }
                var st = ""
                try { if (!info.isNull("youtube_trailer")) st = info.getString("youtube_trailer") } catch (_: Exception) {}
                if (st.isNotEmpty()) mediaInfo.put("trailer", st.trim())
                st = "0"
                try { if (!info.isNull("episode_run_time")) st = info.getString("episode_run_time") } catch (_: Exception) {}
                // A non-numeric run time such as "45 min" leaves the duration unset.
                val runTime = st.toIntOrNull() ?: 0
                // Only a positive number is stored, so "42" gives duration 42 and the default "0"
                // gives none.
                if (runTime > 0) mediaInfo.put("duration", runTime)
            }
            // mediaInfo is added only when at least one field was found, and this key is what
            // LoadSeriesDataCoroutine checks before updating the detail view.
            if (mediaInfo.length() > 0) result.put("mediaInfo", mediaInfo)

            // Build season map
            val seasonMap = JSONObject()
            var seasonArray: JSONArray? = null
            try { if (!response.isNull("seasons")) seasonArray = response.getJSONArray("seasons") } catch (_: Exception) {}
            if (seasonArray != null) {
                // Each season entry becomes an xtFolder stored in seasonMap under its
                // season_number as text. Season 1 is stored under "1", so it matches the keys of
                // the episodes object.
                for (d2 in 0 until seasonArray.length()) {
                    val seasonJson: JSONObject
                    try {
                        seasonJson = seasonArray.getJSONObject(d2)
                    } catch (_: Exception) { continue }
                    try {
                        // The toString round trip makes a copy, so this season's year and duration
                        // do not leak into other seasons or into the series mediaInfo.
                        val m1 = JSONObject(mediaInfo.toString())
                        val o1 = JSONObject()
                        o1.put("type", "xtFolder")
                        o1.put("name", seasonJson.getString("name"))
                        o1.put("mediaInfo", m1)
                        var cover = ""
                        try { if (!seasonJson.isNull("cover_tmdb")) cover = seasonJson.getString("cover_tmdb") } catch (_: Exception) {}
                        // cover_tmdb is used only when it starts with http in any case. Otherwise
                        // the series icon is used, and no icon is set when that is absent too.
                        if (cover.isEmpty() || !cover.startsWith("http", true)) {
                            cover = ""
                            try { if (!contents.isNull("icon")) cover = contents.getString("icon") } catch (_: Exception) {}
                        }
                        // The two listed size segments are rewritten to /w500/, and other URLs
                        // pass unchanged.
                        if (cover.isNotEmpty()) o1.put("icon", cover.replace("/w600_and_h900_bestv2/", "/w500/").replace("/w154/", "/w500/"))
                        var dd = ""
                        try { if (!seasonJson.isNull("releaseDate")) dd = seasonJson.getString("releaseDate") } catch (_: Exception) {}
                        if (dd.isNotEmpty()) { try { m1.put("year", dd.split("-")[0].toInt()) } catch (_: Exception) {} }
                        var st2 = "0"
                        try { if (!seasonJson.isNull("duration")) st2 = seasonJson.getString("duration") } catch (_: Exception) {}
                        val duration = st2.toInt()
                        if (duration > 0) m1.put("duration", duration)
                        // An entry without season_number is not mapped, so its episodes later get
                        // a placeholder season.
                        val num = seasonJson.getInt("season_number")
                        o1.put("num", num)
                        seasonMap.put(num.toString(), o1)
                    } catch (_: Exception) {}
                }
            }

            // Build episodes
            val seasons = ArrayList<JSONObject>()
            var episodesObj: JSONObject? = null
            try { if (!response.isNull("episodes")) episodesObj = response.getJSONObject("episodes") } catch (_: Exception) {}
            if (episodesObj != null && episodesObj.length() > 0) {
                // Each key is a season number as text. The keys come in the JSONObject iterator's
                // order, and the caller sorts the seasons afterwards.
                val it = episodesObj.keys()
                while (it.hasNext()) {
                    val k = it.next()
                    val episodeArray: JSONArray
                    try {
                        episodeArray = episodesObj.getJSONArray(k)
                    } catch (_: Exception) { continue }
                    var season: JSONObject? = null
                    try { if (!seasonMap.isNull(k)) season = seasonMap.getJSONObject(k) } catch (_: Exception) {}
                    // An unmatched key gets a placeholder named "Season " plus the key. A key that
                    // is not numeric fails toInt, and its episodes are skipped.
                    if (season == null) {
                        val created = JSONObject()
                        try {
                            created.put("type", "xtFolder")
                            created.put("name", "Season $k")
                            var icon = ""
                            try { if (!contents.isNull("icon")) icon = contents.getString("icon") } catch (_: Exception) {}
                            created.put("icon", icon)
                            created.put("num", k.toInt())
                            created.put("mediaInfo", JSONObject(mediaInfo.toString()))
                        } catch (_: Exception) { continue }
                        season = created
                    }
                    // mediaInfo is taken off the season with its trailer removed and becomes the
                    // base for each episode, so season folders in the result carry no mediaInfo.
                    val m1: JSONObject
                    try {
                        m1 = season.getJSONObject("mediaInfo")
                        m1.remove("trailer")
                        season.remove("mediaInfo")
                    } catch (_: Exception) { continue }
                    val episodes = ArrayList<JSONObject>()
                    for (d2 in 0 until episodeArray.length()) {
                        val ep: JSONObject
                        try { ep = episodeArray.getJSONObject(d2) } catch (_: Exception) { continue }
                        val m2 = JSONObject()
                        try {
                            m2.put("type", "xtEpisode")
                            m2.put("xtKey", xs.getFolder())
                            // The id is read as any type and turned into text, so numeric and
                            // string ids both work.
                            val str = ep.get("id").toString()
                            m2.put("id", str)
                            // An episode_num that is missing or not numeric skips the episode.
                            val ce = ep.getInt("episode_num")
                            m2.put("num", ce)
                            var icon = ""
                            try { if (!season.isNull("icon")) icon = season.getString("icon") } catch (_: Exception) {}
                            m2.put("icon", icon)
                            m2.put("name", "Episode $ce")
                            m2.put("seriesId", id)
                            m2.put("seasonNum", season.getInt("num"))
                            // A series named Show in season 2 gives "Show - Season 2".
                            m2.put("seasonName", contents.getString("name") + " - Season " + season.getInt("num"))
                            // Episodes without info share the season's m1 object itself. Episodes
                            // with info get a copy, so their year, plot and fanArt stay their own.
                            var m3 = m1
                            try {
                                val dt = ep.getJSONObject("info")
                                m3 = JSONObject(m1.toString())
                                var value = ""
                                try { if (!dt.isNull("releasedate")) value = dt.getString("releasedate") } catch (_: Exception) {}
                                if (value.isNotEmpty()) { try { m3.put("year", value.split("-")[0].toInt()) } catch (_: Exception) {} }
                                value = ""
                                try { if (!dt.isNull("plot")) value = dt.getString("plot") } catch (_: Exception) {}
                                if (value.isNotEmpty()) m3.put("plot", value)
                                var picon = ""
                                try { if (!dt.isNull("movie_image")) picon = dt.getString("movie_image") } catch (_: Exception) {}
                                if (picon.isNotEmpty()) {
                                    // The listed size segments are rewritten to /w780/ to form
                                    // fanArt.
                                    picon = picon.replace("/w600_and_h900_bestv2/", "/w780/")
                                    m3.put("fanArt", picon.replace("/w220_and_h330_face/", "/w780/").replace("/w300/", "/w780/").replace("/w185/", "/w780/"))
                                }
                            } catch (_: Exception) {}
                            if (m3.length() > 0) m2.put("mediaInfo", m3)

                            var url = ""
                            try { if (!ep.isNull("direct_source")) url = ep.getString("direct_source") } catch (_: Exception) {}
                            var redir = 0
                            try { redir = ep.getInt("enc_redir") } catch (_: Exception) {}
                            var bc = redir == 1
                            // With no direct_source, the URL is built as query + "series/" +
                            // category + "/" + title + "/" + id + "." + extension, and useRedirect
                            // follows enc_redir == 1. A direct source always sets useRedirect
                            // false.
                            if (url.isEmpty()) {
                                // A missing container_extension throws here, so the episode is
                                // skipped.
                                ep.getString("container_extension")
                                url = xs.getQuery() + "series/" + xs.getCategory() + "/" + xs.getTitle() + "/" + str + "." + ep.getString("container_extension")
                            } else bc = false
                            m2.put("url", url)
                            m2.put("useCachePlay", true)
                            m2.put("useRedirect", bc)
                            episodes.add(m2)
                        } catch (_: Exception) {}
                    }
                    try {
                        // A season is kept only when at least one episode was built, and it gets
                        // that list under list.
                        if (episodes.size > 0) { season.put("list", episodes); seasons.add(season) }
                    } catch (_: Exception) {}
                }
            }
            // With no seasons the key is absent, and LoadSeriesDataCoroutine then adds no rows.
            if (seasons.size > 0) result.put("seasons", seasons)
        } catch (_: Exception) {}
        return result
    }
}
