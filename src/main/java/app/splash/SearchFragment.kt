/*
 * Runs a leanback search screen whose results adapter holds the recent-keywords row at index 0 and
 * search rows after it. Submitting a new query puts it at the front of the stored keyword list,
 * capped at 50 entries. It then rebuilds the keyword row, clears the later rows and cancels the
 * previous query's coroutines before starting new ones in the view model scope. Keys reach onKey
 * only between onResume and onPause. onKey blocks focus moves at the edges, opens the keyword
 * menu, and on BACK removes the fragment and hands focus to the step fragment's search view.
 */
package app.splash

import android.os.Bundle
import android.os.Handler
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.SpeechOrbView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.ui.ContentsDetailFragment
import com.synedor.leanback.cards.CardListRow
import app.channels.ContentsManager
import com.bumptech.glide.Glide
import com.synedor.leanback.cards.presenters.SboxPosterCardPresenter
import handlers.JsonObjectsKt.jsonOf
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import epg.PopupMenuItemListener
import app.presenters.ContentCardPresenter
import rows.SearchRowPresenter
import search.BaseSearchFragment

@Suppress("OVERRIDE_DEPRECATION")
class SearchFragment : BaseSearchFragment(), BaseSearchFragment.ResultProvider, View.OnKeyListener, ContentsManager.ChangeListener {

    /**
     * Read only by onChanged, which does nothing while it is null.
     */
    var detailFragment: ContentsDetailFragment? = null
    /**
     * Index 0 is the recent-keywords row added in onCreateView; each new query removes every row
     * after it.
     */
    var resultsAdapter: ArrayObjectAdapter? = null
    /**
     * Set on BACK down and checked on BACK up, so the fragment closes only for a BACK press whose
     * down event reached onKey; any other key down resets it.
     */
    private var backKeyPressed = false
    var recentKeywordsAdapter: ArrayObjectAdapter? = null
    /**
     * Created directly rather than through a provider, so its scope belongs to this fragment
     * instance and is cancelled in onDestroy.
     */
    private val searchViewModel = SearchViewModel()
    /**
     * A submit repeating the previous text is ignored; starting empty lets the first non-empty
     * query run.
     */
    private var lastQuery = ""
    /**
     * View of the latest key down; the DPAD_UP up handler acts on a card only if the down came
     * from that same card.
     */
    private var lastFocusedView: View? = null

    companion object {
        /**
         * Shared by all instances; live search runs only when this is true and the server config
         * does not set hideLive.
         */
        var showLiveResults : Boolean = false
    }
    /**
     * Built fresh on every read. isBackground mirrors SboxApplication's initialized flag, and if
     * reading that flag throws, the object keeps only the screen entry.
     */
    val screenInfo: JSONObject
        get() {
            val obj = jsonOf("screen", "search")
            try {
                if (SboxApplication.instance!!.initialized)
                    obj.put("isBackground", true)
                else
                    obj.put("isBackground", false)
            }
            catch (e: Exception) {
            }
            return obj
        }

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View? {
        // Held in a Ref so BackgroundTarget can set this view's background after Glide finishes.
        val view = Ref.ObjectRef<View?>()
        view.element = super.onCreateView(layoutInflater, viewGroup, bundle)
        var style = ContentsManager.getInstance().getLastStyle()
        try {
            var bg = ""
            try {
                // A missing or null uibg leaves bg empty, which selects the bundled background
                // drawable.
                if (!style.isNull("uibg"))
                    bg = style.getString("uibg")
            }
            catch (e: Exception) {
            }
            if (bg.isNullOrEmpty()) {
                view.element!!.setBackgroundResource(R.drawable.background)
            }
            else {
                // The loaded image is applied later through BackgroundTarget, so this branch sets
                // no default and the view keeps its inflated background until the load completes.
                Glide.with(this).load(bg)
                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                .into(BackgroundTarget(view))
            }
        }
        catch (e: Exception) {
        }

        val rowPresenter = SearchRowPresenter()
        resultsAdapter = ArrayObjectAdapter(rowPresenter)
        // Registers only once; the provider is applied once the view is ready.
        setSearchResultProvider(this)
        val rh = requireActivity().resources.getString(R.string.recent_keyword)
        val header = HeaderItem(1, rh)
        val adapter = ContentCardPresenter(requireActivity(), null)
        recentKeywordsAdapter = ArrayObjectAdapter(adapter)
        val meta = jsonOf("type", "recentKeyword")
        val row = CardListRow(header, recentKeywordsAdapter!!, meta)
        // Appended while the adapter is empty, so it lands at index 0, which the row clearing in
        // onQueryTextSubmit relies on.
        resultsAdapter!!.add(resultsAdapter!!.size(), row)
        addKeywordRows(recentKeywordsAdapter, ContentsManager.getInstance().recentKeywords)
        var listener = ContentItemClickListener(this,  meta)
        setOnItemViewClickedListener(listener)
        // Runs 100 ms after the view is returned; if the search editor accepts focus,
        // onSearchClicked opens input.
        Handler().postDelayed({
            val searchEditText = searchTextLayout!!.findViewById<View>(R.id.lb_search_text_editor).requestFocus()
            if (searchEditText) {
                onSearchClicked()
            }
        }, 100)

        return view.element
    }

    /**
     * Only metas typed keyword get the menu; any other type, or an error while adding items,
     * returns before show. PopupMenuItemListener receives the same meta and this fragment to act
     * on the chosen item.
     */
    private fun showKeywordMenu(meta: JSONObject, anchor: View) {
        var activity = SboxApplication.mainActivity!!
        var wrapper = ContextThemeWrapper(activity, R.style.SboxPopupMenu)
        var popupMenu = PopupMenu(wrapper, anchor, Gravity.CENTER, 0, R.style.SboxPopupMenu)

        try {
            var type = ""
            try {
                if (!meta.isNull("type"))
                    type = meta.getString("type")
            }
            catch (e: Exception) {
            }
            if (type != "keyword")
                return
            var menu = popupMenu.menu
            menu.add(R.string.rm_keyword).setIcon(R.drawable.ic_baseline_delete_forever_w)
            menu.add(R.string.rm_all_keyword).setIcon(R.drawable.ic_baseline_delete_forever_w)
        }
        catch (e: Exception) {
            return
        }
        // force the popup to show the item icons
        try {
            // If the field or setForceShowIcon is not found, the exception is swallowed and the
            // menu shows without icons.
            val fields = popupMenu.javaClass.declaredFields
            for (field in fields) {
                if ("mPopup" == field.name) {
                    field.isAccessible = true
                    val menuPopupHelper = field[popupMenu]
                    val cls = Class.forName(menuPopupHelper.javaClass.name)
                    val method = cls.getMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
                    method.invoke(menuPopupHelper, true)
                    break
                }
            }
        }
        catch (e: Exception) {
        }

        popupMenu.show()
        popupMenu.setOnMenuItemClickListener(PopupMenuItemListener(activity, meta, this))
    }
    /**
     * Typing alone never searches; only a submit starts a query.
     */
    override fun onQueryTextChange(newQuery: String?): Boolean {
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Empty input or a repeat of the previous query does nothing and still returns true.
        if (!query.isNullOrEmpty() && lastQuery != query) {
            lastQuery = query

            val manager = ContentsManager.getInstance()
            // The keyword list lives in ContentsManager and is overwritten in this file with the
            // whole array on each submit.
            val filepath = SboxApplication.appContext.filesDir.absolutePath + "/recentKeywords.dat"
            val json = JSONObject()
            json.put("type", "keyword")
            json.put("name", query)
            val rksFile = File(filepath)
            val rks = JSONArray()
            rks.put(json)
            var name = json.getString("name")
            // the new keyword goes first, older entries with the same name are dropped
            for (i in 0..manager.recentKeywords.length()-1) {
                var rk = manager.recentKeywords.getJSONObject(i)
                // Example: stored [b, a, c] and query a give [a, b, c].
                if (rk.getString("name") != name)
                    rks.put(rk)
            }
            // clip
            if (rks.length() > 50)
                // Only the last, oldest entry is dropped. With at most 50 stored before the
                // submit, adding one and dropping one keeps the list at 50.
                rks.remove(rks.length() - 1)
            manager.recentKeywords = rks
            rksFile.writeText(rks.toString())

            // The row is rebuilt from the stored array rather than patched in place.
            recentKeywordsAdapter!!.clear()
            addKeywordRows(recentKeywordsAdapter, ContentsManager.getInstance().recentKeywords)

            // perform query here
            if (!query.isNullOrEmpty()) {
                // clear search results
                try {
                    // Counts the rows after the keyword row: with 4 rows, 3 are removed starting
                    // at index 1, leaving only the keyword row.
                    val minItemCount = min(resultsAdapter!!.size() - 1, resultsAdapter!!.size() - 1)
                    if (minItemCount > 0) {
                        resultsAdapter!!.removeItems(1, minItemCount)
                    }
                } catch (e: Exception) {
                }

                var hideLive = manager.serverConfig.optBoolean("hideLive", false)
                // Cancels every coroutine still running from the previous query, the IO job
                // included, before new ones start.
                searchViewModel.viewModelScope.coroutineContext.cancelChildren()
                if (!hideLive && showLiveResults)
                    // These two coroutines run in searchViewModel's scope, so the next query also
                    // cancels them.
                    searchViewModel.viewModelScope.launch(Dispatchers.Main) { searchLive(this@SearchFragment, query) }
                // Always runs, receiving both its coroutine scope and the fragment.
                searchViewModel.viewModelScope.launch(Dispatchers.Main) { searchXtream(this, this@SearchFragment, query) }
                // cancel the running query and start another query coroutine
                searchViewModel.job?.cancel(null)
                if (query.isNotEmpty()) {
                    try {
                        // Runs on the IO dispatcher, unlike the Main-dispatched searches above;
                        // the job is kept so the next submit can cancel it.
                        searchViewModel.job = searchViewModel.viewModelScope.launch(Dispatchers.IO) {
                            SearchQueryCoroutine(query, this@SearchFragment).search(this)
                        }
                    }
                    catch (e: Exception) {
                    }
                }
            }
        }
        return true
    }

    /**
     * Stops change callbacks and cancels the whole search scope, ending every search coroutine of
     * this fragment.
     */
    override fun onDestroy() {
        ContentsManager.getInstance().removeChangeListener(this)
        searchViewModel.viewModelScope.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        var activity = SboxApplication.mainActivity!!
        // Registered here and removed again in onPause, so keys reach onKey only during that span.
        activity.keyListeners.add(this)
        ContentsManager.getInstance().setWatching(this.screenInfo)
    }

    /**
     * Drops the key listener added in onResume and clears the activity's busy state.
     */
    override fun onPause() {
        var activity = SboxApplication.mainActivity!!
        activity.keyListeners.remove(this)
        super.onPause()
        var activity2 = SboxApplication.mainActivity!!
        activity2.setBusy(false)
    }

    /**
     * Set in onCreateView; a call before that throws.
     */
    override fun getResultsAdapter(): ObjectAdapter {
        return resultsAdapter!!
    }

    /**
     * Adds resId to each JSON entry itself, so the array held by ContentsManager carries it too. A
     * null adapter or array adds nothing.
     */
    fun addKeywordRows(adapter: ArrayObjectAdapter?, rks: JSONArray?) {
        if (adapter != null && rks != null) {
            for (i in 0..rks.length() - 1) {
                rks.getJSONObject(i).put("resId", R.drawable.ic_baseline_search_w)
                adapter.add(rks.getJSONObject(i))
            }
        }
    }

    /**
     * Rebinds the detail card when contents change; a null detailFragment or a content view that
     * is not a BaseCardView is silently skipped.
     */
    override fun onChanged() {
        try {
            SboxPosterCardPresenter.bindCard(SboxApplication.appContext, detailFragment!!.contents, detailFragment!!.contentView as BaseCardView)
        }
        catch(e: Exception) {
        }
    }

    override fun onStart() {
        super.onStart()
        // Reports this screen here and again in onResume.
        ContentsManager.getInstance().setWatching(this.screenInfo)
    }

    inner class SearchViewModel : ViewModel() {
        /**
         * Cancelled explicitly on submit as well as through cancelChildren.
         */
        var job: Job? = null
    }

    /**
     * Returning true consumes the key, and false lets the activity handle it. Down and up events
     * are handled separately, and several focus checks appear in both.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (event!!.action == KeyEvent.ACTION_DOWN) {
            backKeyPressed = false
            lastFocusedView = v
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // BACK down is only recorded; the fragment closes on the matching up event.
                backKeyPressed = true
                return true
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (v is SpeechOrbView)
                    // Consumed at the speech orb on down; the up handler then moves focus into the
                    // rows.
                    return true
                var rpos = rowsFragment!!.verticalGridView!!.getSelectedPosition()
                val lastItemPos = resultsAdapter!!.size() - 1
                if (rpos == lastItemPos)
                    // Blocks moving down from the last row. Example: with 3 rows, selected
                    // position 2 is consumed.
                    return true
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Up from a keyword card, the speech orb or the recent-keywords grid is blocked
                // here. For the card and the grid, the up handler sends focus to the search editor
                // instead.
                if (v is BaseCardView) {
                    try {
                        var meta = v.tag as JSONObject
                        var type = meta.getString("type")
                        if (type == "keyword")
                            return true
                    }
                    catch (e: Exception) {
                    }
                }
                else if (v is SpeechOrbView) {
                    return true
                }
                else if (v is HorizontalGridView && v.contentDescription.equals(requireContext().getString(R.string.recent_keyword))) {
                    return true
                }
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (v is BaseCardView) {
                    // The row comes from the selected position of the rows grid, and the card's
                    // index from its tag within that row's adapter; index 0 means the first card,
                    // so left is consumed.
                    var pos = rowsFragment!!.verticalGridView!!.getSelectedPosition()
                    var row = resultsAdapter!!.get(pos) as CardListRow
                    var adapter = row.adapter as ArrayObjectAdapter

                    var pos2 = adapter.indexOf((v as BaseCardView).tag)
                    if (pos2 == 0)
                        return true
                }
                else if (v is HorizontalGridView)
                    // Left on any horizontal grid itself is always consumed on down.
                    return true
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (event.isLongPress) {
                    try {
                        var meta = (v as BaseCardView).tag as JSONObject
                        showKeywordMenu(meta, v)
                    }
                    catch (e: Exception) {
                    }
                    // A long press is consumed even when v is not a card and no menu opens.
                    return true
                }
            }
        }
        else if (event.action == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (backKeyPressed) {
                    backKeyPressed = false
                    var activity = SboxApplication.mainActivity!!
                    val supportFragmentManager = activity.supportFragmentManager
                    val fragmentTransaction = supportFragmentManager.beginTransaction()
                    // commit only schedules the removal, so the focus request below runs before
                    // the fragment is actually removed.
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                    fragmentTransaction.remove(this).commit()
                    var activity2 = SboxApplication.mainActivity!!
                    activity2.stepFragment!!.searchView.requestFocus()
                    return true
                }
            }
            else if (keyCode == KeyEvent.KEYCODE_MENU) {
                try {
                    var meta = (v as BaseCardView).tag as JSONObject
                    showKeywordMenu(meta, v)
                }
                catch (e: Exception) {
                }
                // MENU up is always consumed, whether or not a menu opened.
                return true
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (v is SpeechOrbView) {
                    // Completes the down consumed at the orb by moving focus into the rows grid.
                    rowsFragment!!.verticalGridView!!.requestFocus()
                    return true
                }
                var rpos = rowsFragment!!.verticalGridView!!.getSelectedPosition()
                val lastItemPos = resultsAdapter!!.size() - 1
                if (rpos == lastItemPos)
                    return true
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Requiring lastFocusedView == v ignores an up arriving on a card that only
                // received focus from this key press.
                if (lastFocusedView == v && v is BaseCardView) {
                    try {
                        var meta = v.tag as JSONObject
                        var type = meta.getString("type")
                        if (type == "keyword") {
                            searchTextLayout!!.findViewById<View>(R.id.lb_search_text_editor).requestFocus()
                            return true
                        }
                    }
                    catch (e: Exception) {
                    }
                }
                else if (v is HorizontalGridView && v.contentDescription.equals(requireContext().getString(R.string.recent_keyword))) {
                    searchTextLayout!!.findViewById<View>(R.id.lb_search_text_editor).requestFocus()
                    return true
                }
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Repeats the first-card check on up, so neither event of that key moves focus off
                // the row's left edge.
                if (v is BaseCardView) {
                    var pos = rowsFragment!!.verticalGridView!!.getSelectedPosition()
                    var row = resultsAdapter!!.get(pos) as CardListRow
                    var adapter = row.adapter as ArrayObjectAdapter

                    var pos2 = adapter.indexOf((v as BaseCardView).tag)
                    if (pos2 == 0)
                        return true
                }
            }
        }
        return false
    }
}
