/*
 * Builds the browse rows of a content fragment for one content type. createRows loads level-one
 * genres on the IO dispatcher through loadGenres, which sends a "portal.getVodGenres" request to
 * the native bridge and parses the "js" array of the reply. Back on the calling coroutine it adds
 * a categories row, then a favourites card and row when favourites exist, then one row per genre
 * handed to fragment.loadRow. Each genre also gets a folder card in the categories row. The main
 * activity's busy flag is set at the start and cleared at the end.
 */
package app.sbox.leanback.trezorx.ui

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import com.synedor.leanback.utils.SboxNative
import app.channels.ContentsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject
import app.presenters.ContentCardPresenter
import com.synedor.leanback.cards.CardListRow

/**
 * Exceptions raised after the genre load are caught and ignored, so the busy flag is still cleared
 * when a row fails to build.
 */
suspend fun CoroutineScope.createRows(fragment: RowBrowseFragment.ContentRowsFragment, type: String) {
    var presenter: ContentCardPresenter
    var adapter: ArrayObjectAdapter
    var jsFolder: JSONObject
    var jRow: JSONObject
    var dynrow: JSONObject
    val main = SboxApplication.mainActivity!!
    main.setBusy(true)
    val genresLevel1Deferred = async(Dispatchers.IO) {
        loadGenres(type)
        }
    // loadGenres returns an empty list on any failure, so the categories row is still added but no
    // genre rows follow it.
    val genresLevel1 = genresLevel1Deferred.await()
    val job2 = async(Dispatchers.IO) {
        Thread.sleep(100)
    }
    job2.await()
    try {
        presenter = ContentCardPresenter(fragment.mParents.requireContext(),fragment)

        // create categories row
        val categoriesRowAdapter = ArrayObjectAdapter(presenter)
        val categoriesHeader = HeaderItem(0, "Categories")
        val categoriesRow = CardListRow(categoriesHeader, categoriesRowAdapter, JSONObject())
        val rowSize = fragment.rowsAdapter.size()
        // The categories row is appended at the current end. When rowsAdapter starts empty, it
        // lands at index 0, so the favourites row inserted at index 1 sits directly below it.
        fragment.rowsAdapter.add(rowSize, categoriesRow)

        val folderList = ArrayList<JSONObject>()

        // favourites get a card in the categories row and a row of their own
        try {
            // With no entry for this type, casting null throws, and the catch below skips
            // favourites entirely.
            val favList = ContentsManager.getInstance().vodLists[type] as ArrayList<JSONObject>
            if (favList.size > 0) {
                jRow = JSONObject()
                jRow.put("type", "favFolder")
                jRow.put("viewType", "grid")
                jRow.put("name", SboxApplication.appContext.resources.getString(R.string.fav))
                jRow.put("id", "*fav")
                jRow.put("list", favList)
                // Index 0 keeps the favourites card ahead of the genre folder cards appended
                // later.
                categoriesRowAdapter.add(0, jRow)
                val favJRow = JSONObject()
                favJRow.put("type", "Folder")
                favJRow.put("id", "*fav")
                favJRow.put("name",SboxApplication.appContext.resources.getString(R.string.fav))
                favJRow.put("list", favList)
                val presenter = ContentCardPresenter(fragment.mParents.requireContext(),fragment)
                val header = HeaderItem(1, favJRow.getString("name"))
                val rowAdapter = ArrayObjectAdapter(presenter)
                fragment.favFolderRow = CardListRow(header, rowAdapter, favJRow)
                fragment.rowsAdapter.add(1, fragment.favFolderRow)
                rowAdapter.addAll(0, favList)
            }
        } catch (e: Exception) {
        }

        try {
            for (ii in genresLevel1.indices) {
                jRow = genresLevel1[ii]
                val id1 = jRow.getString("id")
                // Skipped entries still use up an index, so header ids can have gaps. If index 0
                // is "*", the first real genre gets header id 2.
                if (id1 == "*") continue
                val title1 = jRow.getString("title").trim()
                adapter = ArrayObjectAdapter(presenter)
                dynrow = JSONObject()
                dynrow.put("type", type)
                dynrow.put("name", title1)
                dynrow.put("category", id1)
                dynrow.put("nextPos", 1)
                val header = HeaderItem(1 + ii.toLong(), title1)
                val row = CardListRow(header, adapter, dynrow)
                fragment.loadRow(row, true)
                jsFolder = JSONObject()
                jsFolder.put("type", "folder")
                jsFolder.put("cType", type)
                jsFolder.put("viewType", "grid")
                jsFolder.put("name", title1)
                jsFolder.put("category", id1)
                jsFolder.put("nextPos", 1)
                folderList.add(jsFolder)
                // Pauses 50 ms between genres, suspending the caller before the next row is
                // loaded.
                val job1 = async(Dispatchers.IO) {
                    Thread.sleep(50)
                }
                job1.await()
            }
            // Folder cards are added in one batch, so an exception partway through the loop leaves
            // the categories row without any genre folders.
            categoriesRowAdapter.addAll(categoriesRowAdapter.size(),folderList)
        } catch (e: Exception) {
        }
    } catch (e: Exception) {
    }
    SboxApplication.mainActivity!!.setBusy(false)
}
private fun loadGenres(type: String) : ArrayList<JSONObject> {
    val categoriesList = ArrayList<JSONObject>()
    try {
        val serverInfo = ContentsManager.getInstance().serverConfig
        // A null serverConfig throws here, and the outer catch returns the empty list.
        if (!serverInfo!!.has("urlbase")) return categoriesList
        // genres are fetched through the native portal bridge
        val call = JSONObject()
        call.put("function", "portal.getVodGenres")
        call.put("serverInfo", serverInfo)
        call.put("type", type)
        var sb = SboxNative.getInstance().sboxJniCall(call.toString())
        // An empty reply from the bridge means there are no genres.
        if (sb == "") {
            return categoriesList
        }
        var jsArray = JSONObject(sb).getJSONArray("js")
        // Each entry that is not a JSON object is skipped on its own, without dropping the rest.
        for (i in 0 until jsArray.length()) try {
            categoriesList.add(jsArray.getJSONObject(i))
        } catch (ignored: Exception) {
        }
    } catch (ex: Exception) {
    }
    return categoriesList
}
