/*
 * Fills in a movie detail screen with two background lookups that start together. One job reads
 * every page of a movie-recommendation API for the item's tmdbId, keeps the cached movies whose
 * tmdbId is among the results, and adds them as a card row on the main thread. The other fetches
 * the provider's VOD info and folds the usable fields into a single mediaInfo object. Only that
 * second lookup is awaited: once it returns, the busy flag is cleared, mediaInfo is merged into
 * the fragment's contents and the detail view is redrawn. The recommendation row may therefore
 * appear after the busy flag is already off.
 */
package app.sbox.leanback.trezorx.ui

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import api.ApiClient
import app.sbox.leanback.trezorx.SboxApplication
import app.vod.xtream.XtreamVodProvider
import com.synedor.leanback.utils.SboxNative
import app.channels.ContentsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import network.NetworkClient
import org.json.JSONException
import org.json.JSONObject
import app.presenters.ContentCardPresenter
import com.synedor.leanback.cards.CardListRow
import storage.JsonUtils

/**
 * Ties a provider key and a detail fragment to one load run; contents is not read for lookups and
 * is only handed to the recommendations row that gets added.
 */
internal class MovieDataLoader(
    private val key: String,
    private val fragment: ContentsDetailFragment.ContentRowsFragment,
    private val contents: JSONObject,
) {
    /**
     * Because this is an extension on CoroutineScope, launch and async run as children of the
     * caller's scope. The function returns after the VOD info is awaited, while the
     * recommendations job may still be running in that scope.
     */
    suspend fun CoroutineScope.load() {
        val activity = SboxApplication.mainActivity!!
        activity.setBusy(true)
        // The cast throws if no provider is registered under key or if it has another type, so the
        // busy flag set just above would never be cleared.
        val client = ContentsManager.getInstance().clients[key] as XtreamVodProvider
        try {
            // A failure here is ignored, and loading carries on without currentItem being set.
            client.currentItem = fragment.contents
        } catch (e: Exception) {
        }
        // Recommendations from TMDB that are also present in the cached movie list
        launch(Dispatchers.IO) {
            val source = fragment.contents
            val items = ArrayList<JSONObject>()
            // Recommendations are only looked up while the provider has not loaded yet, or once
            // its sync is ready.
            if (!client.loaded || client.sync.ready) {
                try {
                    val tmdbId = source.getString("tmdbId")
                    val headers = HashMap<String, String>()
                    val service = NetworkClient.getInstance().createProxy(JSONObject())
                    val recommendedIds = JSONObject()
                    var page = 1
                    // Pages are requested until the last one, total_pages, has been read. Matching
                    // against the cache happens once, after the paging ends.
                    while (true) {
                        val keyRequest = JSONObject()
                        var apiKey: String? = null
                        try {
                            keyRequest.put("function", "system.tmdbApiKey")
                            // The key is requested again for every page; if building the request
                            // fails, apiKey stays null and the formatted URL contains the text
                            // "null".
                            apiKey = SboxNative.getInstance().sboxJniCall(keyRequest.toString())
                        } catch (e: JSONException) {
                        }
                        // The host is a setting (sbox.tmdb.url), so a TMDB replacement can stand in.
                        val url = String.format(
                            "%s/3/movie/%s/recommendations?api_key=%s&page=%d",
                            System.getProperty("sbox.tmdb.url", "https://api.themoviedb.org"), tmdbId, apiKey, page
                        )
                        // This is a blocking call on the IO dispatcher. A failed response on any
                        // page ends paging before the matching step, so ids from earlier pages are
                        // discarded and no row is shown.
                        val response = service.get(url, headers).execute()
                        if (!response.isSuccessful) {
                            break
                        }
                        val body = response.body()!!
                        val json = JSONObject(String(body.bytes(), Charsets.UTF_8))
                        val currentPage = json.getInt("page")
                        val totalPages = json.getInt("total_pages")
                        val results = json.getJSONArray("results")
                        for (index in 0 until results.length()) {
                            try {
                                // recommendedIds works as a set, so repeated ids collapse into one
                                // key; a result with no id is skipped.
                                recommendedIds.put(results.getJSONObject(index).get("id").toString(), true)
                            } catch (e: Exception) {
                            }
                        }
                        // The next page comes from the page number the server reports. With page 2
                        // of 3 the loop asks for page 3; with page 3 of 3, page becomes 4, which
                        // is past totalPages, so control falls through to matching.
                        page = currentPage + 1
                        if (page <= totalPages) {
                            continue
                        }
                        // With no ids, the cached list is never read.
                        if (recommendedIds.length() == 0) {
                            break
                        }
                        val cached = client.loadCachedList("xtMovie_all")
                        for (item in cached) {
                            try {
                                // Matches keep the order of the cached list; an entry without a
                                // tmdbId throws and is skipped.
                                if (recommendedIds.has(item.getString("tmdbId"))) {
                                    items.add(item)
                                }
                            } catch (e: Exception) {
                            }
                        }
                        break
                    }
                } catch (e: Exception) {
                }
            }
            // With nothing matched, whether because of no results, a failed request or an
            // exception, no row is added.
            if (items.size == 0) {
                return@launch
            }
            launch(Dispatchers.Main) {
                val activity2 = SboxApplication.mainActivity!!
                val listRowAdapter = ArrayObjectAdapter(ContentCardPresenter(activity2, fragment))
                val rowsAdapter = fragment.rowsAdapter
                // The header id is the current row count, so the new row takes the next index.
                val header = HeaderItem(rowsAdapter.size().toLong(), "Movie Recommendations")
                // The row is added while its adapter is still empty and is filled on the next
                // line, still on the main thread.
                rowsAdapter.add(CardListRow(header, listRowAdapter, contents))
                listRowAdapter.addAll(0, items)
            }
        }
        // Additional media details from the VOD info call
        val movieDetail = async(Dispatchers.IO) {
            val source = fragment.contents
            val result = JSONObject()
            // A missing or null id yields "", which skips the info request and leaves the result
            // empty.
            val id = try {
                if (!source.isNull("id")) source.getString("id") else ""
            } catch (e: Exception) {
                ""
            }
            if (id.length != 0) {
                val params = JSONObject()
                params.put("function", "xt.getVodInfo")
                params.put("bu", client.query)
                params.put("i", client.category)
                params.put("p", client.title)
                params.put("id", id)
                params.put("secLevel", client.count)
                params.put("ip", ContentsManager.getInstance().ip)
                try {
                    params.put("pfxKey", client.folder)
                } catch (e: Exception) {
                }
                val response = ApiClient.request(params, 0)
                try {
                    val info = try {
                        if (!response.isNull("info")) response.getJSONObject("info") else null
                    } catch (e: Exception) {
                        null
                    }
                    // If info is absent or empty, the result carries no mediaInfo and the detail
                    // view is not refreshed.
                    if (info == null || info.length() == 0) {
                        return@async result
                    }
                    val media = JSONObject()
                    // description is preferred, and plot is used only when description is empty or
                    // missing.
                    var plot = try {
                        if (!info.isNull("description")) info.getString("description") else ""
                    } catch (e: Exception) {
                        ""
                    }
                    if (plot.length == 0) {
                        plot = try {
                            if (!info.isNull("plot")) info.getString("plot") else ""
                        } catch (e: Exception) {
                            ""
                        }
                    }
                    if (plot.length != 0) {
                        media.put("plot", plot.trim())
                    }
                    val backdrops = try {
                        if (!info.isNull("backdrop_path")) info.getJSONArray("backdrop_path") else null
                    } catch (e: Exception) {
                        null
                    }
                    // Only the first non-empty backdrop is used. Known size segments are rewritten
                    // to /w780/, so ".../w1280/a.jpg" becomes ".../w780/a.jpg".
                    if (backdrops != null && backdrops.length() > 0) {
                        for (index in 0 until backdrops.length()) {
                            val backdrop = try {
                                backdrops.getString(index)
                            } catch (e: Exception) {
                                continue
                            }
                            if (backdrop.length == 0) {
                                continue
                            }
                            try {
                                media.put(
                                    "fanArt",
                                    backdrop.replace("/w600_and_h900_bestv2/", "/w780/")
                                        .replace("/w220_and_h330_face/", "/w780/")
                                        .replace("/w1280/", "/w780/")
                                        .replace("/w300/", "/w780/")
                                        .replace("/w185/", "/w780/")
                                        .trim()
                                )
                                break
                            } catch (e: Exception) {
                            }
                        }
                    }
                    val trailer = JsonUtils.getString(info, "youtube_trailer", "")!!
                    if (trailer.length != 0) {
                        media.put("trailer", trailer.trim())
                    }
                    val director = JsonUtils.getString(info, "director", "")!!
                    if (director.length != 0) {
                        media.put("director", director.trim())
                    }
                    // actors is preferred; cast is the fallback.
                    var actors = JsonUtils.getString(info, "actors", "")!!
                    if (actors.length == 0) {
                        actors = JsonUtils.getString(info, "cast", "")!!
                    }
                    if (actors.length != 0) {
                        media.put("actor", actors.trim())
                    }
                    val genre = JsonUtils.getString(info, "genre", "")!!
                    if (genre.length != 0) {
                        media.put("genres", genre.trim())
                    }
                    // Both key spellings are tried. The year is the text before the first "-", so
                    // "2019-05-03" gives 2019; a value that does not parse is dropped.
                    var released = JsonUtils.getString(info, "releasedate", "")!!
                    if (released.length == 0) {
                        released = JsonUtils.getString(info, "releaseDate", "")!!
                    }
                    if (released.length != 0) {
                        try {
                            media.put("year", released.split("-")[0].toInt())
                        } catch (e: Exception) {
                        }
                    }
                    val age = try {
                        if (!info.isNull("age")) info.getString("age") else ""
                    } catch (e: Exception) {
                        ""
                    }
                    if (age.length != 0) {
                        try {
                            // All non-digits are stripped, so "16+" gives 16; a value with no
                            // digits fails toInt and age is left out.
                            media.put("age", Regex("[^0-9]").replace(age, "").toInt())
                        } catch (e: Exception) {
                        }
                    }
                    try {
                        var durationText = "0"
                        try {
                            if (!info.isNull("duration")) {
                                durationText = info.getString("duration")
                            }
                        } catch (e: Exception) {
                        }
                        // duration is treated as whole minutes. Text that is not an integer, such
                        // as "01:45:00", throws here and skips the whole block, so duration_secs
                        // is not tried either.
                        var duration = durationText.toInt()
                        if (duration == 0) {
                            var seconds = 0
                            try {
                                seconds = info.getInt("duration_secs")
                            } catch (e: Exception) {
                            }
                            // The fallback converts seconds to minutes by integer division: 6300
                            // gives 105 and 59 gives 0, and a 0 is not stored.
                            duration = seconds / 60
                        }
                        if (duration > 0) {
                            media.put("duration", duration)
                        }
                    } catch (e: Exception) {
                    }
                    try {
                        // mediaInfo is attached only when at least one field was found.
                        if (media.length() > 0) {
                            result.put("mediaInfo", media)
                        }
                    } catch (e: Exception) {
                    }
                } catch (e: Exception) {
                }
            }
            return@async result
        }
        // The loader suspends here for the VOD info only; the recommendations job is not joined.
        val detail = movieDetail.await()
        SboxApplication.mainActivity!!.setBusy(false)
        if (detail.has("mediaInfo")) {
            // Any mediaInfo already in the fragment's contents is replaced.
            fragment.contents.put("mediaInfo", detail.getJSONObject("mediaInfo"))
            fragment.detailFragment.detailView.setContents(fragment.mContents, false, true)
        }
        // Focus returns to the grid whatever the lookups produced; nothing happens if the grid is
        // null.
        fragment.verticalGridView?.requestFocus()
    }
}
