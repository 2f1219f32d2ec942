/*
 * Runs one search query against every source in ContentsManager's searchItems that carries an
 * addon, each in its own coroutine launched in the caller's scope. Each coroutine asks its addon
 * for metadata, then switches to the main thread to append a titled card row to the fragment's
 * resultsAdapter. search returns once the coroutines are launched and does not wait for results,
 * so rows appear in completion order rather than in source order. Cancelling the passed scope
 * stops pending fetches and their results.
 */
package app.splash

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ArrayObjectAdapter
import app.addons.BaseAddon
import app.channels.ContentsManager
import app.presenters.ContentCardPresenter
import com.synedor.leanback.cards.CardListRow
import handlers.JsonObjectsKt.jsonOf
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class SearchQueryCoroutine (

    private val query: String,
    private val fragment: SearchFragment

) {

    suspend fun search(scope: CoroutineScope) {

        val searchItems = ContentsManager.getInstance().searchItems

        searchItems.forEach { item ->

            try {

                // Sources without an addon are skipped. A failed cast to BaseAddon is caught by
                // the outer try and skips only that source.
                if(item.has("addon")){

                    val addon = item["addon"] as BaseAddon

                    scope.launch {

                        val payload = jsonOf("type", "search")
                        payload.put("query", query)

                        try {
                            // searchType is optional; without it, the payload carries only type
                            // and query.
                            payload.put("searchType", item.getString("searchType"))
                        }catch (e: Exception){}

                        val response = try {
                            addon.fetchMetadata(payload)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            return@launch
                        }

                        // Discards the response if the scope was cancelled while the fetch was
                        // running, so a cancelled search adds no row.
                        if(!isActive){
                            return@launch
                        }

                        val contents = try {
                            // The list is cast unchecked. A missing key or a wrong type skips the
                            // source, and an empty list adds no row.
                            response["list"] as ArrayList<JSONObject>
                        } catch (e: Exception) {
                            return@launch
                        }
                        if(contents.isNotEmpty()){

                            // Runs as a child of the fetch coroutine on the main thread, because
                            // the adapter and the grid view are changed here.
                            launch(Dispatchers.Main) {

                                // Copies the source definition through its JSON text. The addon
                                // reference is put back below because that copy cannot hold it as
                                // an object.
                                val obj = JSONObject(item.toString())

                                var name = try {
                                    if (item.isNull("name")) "" else item.getString("name")
                                }catch (e: Exception){ "" }

                                // The title falls back from name to title. If both are empty, the
                                // header gets an empty name and no title key is set.
                                if (name.length == 0) {
                                    name = try {
                                        if (item.isNull("title")) "" else item.getString("title")
                                    }catch (e: Exception){ "" }
                                }

                                if(name.length > 0){
                                    obj.put("title", name)
                                }

                                obj.put("addon", item["addon"])

                                try{
                                    // nextPage is stored only when the response holds it as a JSON
                                    // object.
                                    obj.put("nextPage", response.getJSONObject("nextPage"))
                                }catch (e: Exception){}

                                //Fetched Data..  Should Show
                                val idx = fragment.resultsAdapter!!.size().toLong()
                                // The header id is the adapter size before the add, so it matches
                                // the row's position. With 3 rows already shown, the new header
                                // gets id 3 and the row lands at index 3.
                                val header = HeaderItem(idx, name)
                                val presenter = ContentCardPresenter(fragment.requireActivity(), null)
                                val adapter = ArrayObjectAdapter(presenter)
                                val listRow = CardListRow(header, adapter, obj)

                                fragment.resultsAdapter!!.add(fragment.resultsAdapter!!.size(), listRow)
                                adapter.addAll(0, contents)

                                // Selection moves to position 1 only at the moment size() equals 2,
                                // so later rows never move it again.
                                if (fragment.resultsAdapter!!.size() == 2) {
                                    fragment.rowsFragment!!.verticalGridView!!.setSelectedPosition(1)
                                }

                            }//Finish Finding
                        }
                    }//Finish Addon Fetching

                }//Finishing Finding Sources

            }catch (e: Exception){}
            //Finish Fetching Each Search
        }
    }

}
