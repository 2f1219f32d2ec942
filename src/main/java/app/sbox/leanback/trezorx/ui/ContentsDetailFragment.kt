/*
 * Shows a detail screen for one content item held as JSON: a details view on top and a leanback
 * rows list below with action cards and loaded rows for movie data, seasons, episodes or addon
 * content. The outer fragment creates the rows fragment in onCreateView. It receives activity key
 * events between onStart and onStop, and on a released Back key it removes itself and returns
 * focus and list position to the calling screen. The rows fragment builds the action row and
 * starts coroutine loaders in onCreate. Its key handler pushes the focused episode's JSON, or the
 * main contents, into the outer fragment's detailView, which is the state the two classes share.
 */
package app.sbox.leanback.trezorx.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.leanback.app.RowsFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.BaseOnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.recyclerview.widget.RecyclerView

import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.addons.BaseAddon
import app.addons.CustContentAddon
import app.sbox.leanback.trezorx.widget.SboxDetailsView
import app.splash.CardClickHandler

import com.synedor.leanback.cards.CardListRow
import com.synedor.leanback.cards.presenters.SboxPosterCardPresenter

import app.channels.ContentsManager
import app.channels.PlayDataManager

import handlers.JsonObjectsKt.jsonOf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.json.JSONObject

import app.presenters.ContentCardPresenter
import rows.CardListRowPresenter

/**
 * mContents is the item shown. contentView is the card view that gets focus back on Back and is
 * rebound in onDestroy. restoreState holds the calling list's layout manager and saved state under
 * "layMgr" and "parcelable".
 */
class ContentsDetailFragment(mContents: JSONObject, contentView: View?, restoreState: JSONObject?):Fragment(),View.OnKeyListener, BaseOnItemViewSelectedListener<Any> {

    /**
     * Keeps a reference to the outer fragment so its key handler can update detailView, and reads
     * the same contents JSON for its decisions.
     */
    @SuppressLint("ValidFragment")
    class ContentRowsFragment(val detailFragment: ContentsDetailFragment, val contentView: View?, val mContents: JSONObject) : RowsFragment(), View.OnKeyListener {
        /**
         * The action row is added synchronously in onCreate, while the loaders launched there run
         * afterward on the main dispatcher and append their rows later, so the action row normally
         * sits at index 0.
         */
        val rowsAdapter = ArrayObjectAdapter(CardListRowPresenter())
        val contents: JSONObject get() = mContents

        init {
            // The adapter and click handler are set at construction time; rowsAdapter is already
            // initialized because it is declared above this block.
            if (adapter != rowsAdapter) { adapter = rowsAdapter }
            onItemViewClickedListener = CardClickHandler(this)
        }
        /**
         * Stays null until onCreate builds the actions, and stays null for CustContentAddon
         * contents, which return early.
         */
        var actionAdapter: ArrayObjectAdapter? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            if (mContents.has("addon")) {
                CoroutineScope(Dispatchers.Main).launch { AddonRowsLoader(this@ContentRowsFragment).load(this) }
                // Returning here also skips the delayed focus request at the end of onCreate.
                if (mContents.get("addon") is CustContentAddon) { return }
            }

            // getString throws when "type" is missing, so every non-CustContentAddon contents must
            // carry a type.
            var type = mContents.getString("type")
            var isSeries = false
            // A missing or non-boolean "isSeries" leaves the flag false; the type check below can
            // still set it.
            try { isSeries = mContents.getBoolean("isSeries") } catch (e: Exception) {}
            if (type.equals("xtSeries", true)
                || type.equals("season", true)) { isSeries = true }

            val actions = ArrayList<JSONObject>()
            var actionPrefix = JSONObject()
            // "Watch now" (id 1) is offered only for non-series contents.
            if (!isSeries) {
                actionPrefix.put("type", "action")
                actionPrefix.put("id", 1L)
                actionPrefix.put("name", getString(R.string.watch_now))
                actionPrefix.put("resId", R.drawable.ic_baseline_play_arrow_w)
                actions.add(actionPrefix)
            }

            // Favorite actions are offered only for contents that don't come from an addon
            var addonContent = true
            // A missing "addon" key throws, and a JSON null fails the cast; in both cases
            // addonContent stays true.
            try {
                val ao = mContents.get("addon") as BaseAddon?
                if (ao != null) { addonContent = false }
            } catch (e: Exception) { }
            if (addonContent) {
                actionPrefix = jsonOf("type", "action")
                // The label reflects the favorite state at creation time: id 3 removes and id 2
                // adds. Example: a non-series, non-addon item that is not a favorite gets actions
                // with ids 1, 2 and 4.
                if (ContentsManager.getInstance().isFavorite(mContents)) {
                    actionPrefix.put("id", 3L)
                    actionPrefix.put("name", getString(R.string.rm_fav))
                    actionPrefix.put("resId", R.drawable.ic_baseline_favorite_border_w)
                } else {
                    actionPrefix.put("id", 2L)
                    actionPrefix.put("name", getString(R.string.add_fav))
                    actionPrefix.put("resId", R.drawable.ic_baseline_favorite_w)
                }
                actions.add(actionPrefix)
            }

            // The close action (id 4) is always appended last.
            actionPrefix = jsonOf("type","action")
            actionPrefix.put("id", 4L)
            actionPrefix.put("name", getString(R.string.close))
            actionPrefix.put("resId", R.drawable.ic_baseline_close_w)
            actions.add(actionPrefix)

            actionAdapter = ArrayObjectAdapter(ContentCardPresenter(SboxApplication.mainActivity!!, this))
            actionAdapter!!.addAll(0, actions)
            val headerAction = HeaderItem(2000, null)
            // actionPrefix now holds the close action, so this row's contents has type "action",
            // and onStart falls back to currentContents for it.
            rowsAdapter.add(rowsAdapter.size(),
                CardListRow(headerAction, actionAdapter!!, actionPrefix))
            var xtKey = ""
            if (!isSeries) {
                // The type check ignores case, and only xtKey from the values read here is passed
                // to the movie loader.
                if (mContents.getString("type").toLowerCase().equals("xtmovie", true)) {
                    val trailerUrl = try {if (!mContents.isNull("url")) {mContents.getString("url")} else ""} catch (e: Exception) { "" }
                    xtKey = try {if (!mContents.isNull("xtKey")) {mContents.getString("xtKey")} else ""} catch (e: Exception) { "" }
                    val label = try {if (!mContents.isNull("label")) {mContents.getString("label")} else ""} catch (e: Exception) { "" }
                    val title = if (label.isNotEmpty()) {label}else{try {if (!mContents.isNull("title")) {mContents.getString("title")} else ""} catch (e: Exception) { "" }}
                    val name = if (title.isNotEmpty()) {title} else {try {if (!mContents.isNull("name")) {mContents.getString("name")} else ""} catch (e: Exception) { "" }}
                    CoroutineScope(Dispatchers.Main).launch { with(MovieDataLoader(xtKey, this@ContentRowsFragment, mContents)) { load() } }
                }
            } else if (isSeries) {
                // Series contents get their play data resolved before the season loader is
                // launched.
                type = try {if (!mContents.isNull("type")) {mContents.getString("type")} else ""} catch (e: Exception) { "" }
                xtKey = try {if (!mContents.isNull("xtKey")) {mContents.getString("xtKey")} else ""} catch (e: Exception) { "" }
                PlayDataManager.instance.resolvePlayData(mContents, true)
                CoroutineScope(Dispatchers.Main).launch { LoadSeriesDataCoroutine(type, this@ContentRowsFragment, mContents, xtKey).run(this) }
            }

            // The grid view may not exist yet during onCreate, so focus is requested 200 ms later
            // on the main looper; the safe call skips the request if the view is still absent.
            Handler().postDelayed({ verticalGridView?.requestFocus() }, 200)
        }

        /**
         * Requires a non-null event. Returning true consumes the key so focus cannot leave the
         * first row, the last row or the first card of a row.
         */
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
            if(event!!.action== KeyEvent.ACTION_DOWN) {
                when(keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if(selectedPosition==0){return true}
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if(selectedPosition==rowsAdapter.size()-1){return true}
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Left assumes the focused view is a card whose tag is an item of the
                        // selected row's adapter; otherwise the cast or lookup throws.
                        val card = v as BaseCardView
                        val row = rowsAdapter.get(selectedPosition) as CardListRow
                        val adapter = row.adapter as ArrayObjectAdapter
                        if (adapter.indexOf(card.tag)==0) {return true}
                    }
                }
            } else if(event.action== KeyEvent.ACTION_UP) {
                when(keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // On release, the details view follows the focused card. Episode items
                        // show their own JSON, while action cards and non-card views show the main
                        // contents.
                        if (v is BaseCardView) {
                            val row = rowsAdapter.get(selectedPosition) as CardListRow
                            val adapter = row.adapter as ArrayObjectAdapter
                            val index = adapter.indexOf(v.tag)
                            val item = adapter.get(index) as JSONObject
                            // For xtMovie contents, a focused card leaves the details view
                            // unchanged.
                            if (!mContents.getString("type").equals("xtMovie", true)) {
                                if (item.getString("type") != "action") {
                                    val epDet = adapter.get(index) as JSONObject
                                    detailFragment.detailView.setContents(epDet)
                                } else { detailFragment.detailView.setContents(mContents) }
                            }
                        } else { detailFragment.detailView.setContents(mContents) }
                        // Row edges are consumed on release as well as on press.
                        if(selectedPosition==0){return true}
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (v is BaseCardView) {
                            val row = rowsAdapter.get(selectedPosition) as CardListRow
                            val adapter = row.adapter as ArrayObjectAdapter
                            val index = adapter.indexOf(v.tag)
                            val item = adapter.get(index) as JSONObject
                            if (!mContents.getString("type").equals("xtMovie", true)) {
                                if (item.getString("type") != "action") {
                                    val epDet = adapter.get(index) as JSONObject
                                    detailFragment.detailView.setContents(epDet)
                                }  else { detailFragment.detailView.setContents(mContents) }
                            }
                        } else { detailFragment.detailView.setContents(mContents) }
                        if(selectedPosition==rowsAdapter.size()-1){return true}
                    }
                    // Unlike Up, Down and Right, this branch casts v to a card without checking,
                    // so a non-card view throws here.
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        val card = v as BaseCardView
                        val row = rowsAdapter.get(selectedPosition) as CardListRow
                        val adapter = row.adapter as ArrayObjectAdapter
                        val index = adapter.indexOf(card.tag)
                        val item = adapter.get(index) as JSONObject
                        if (!mContents.getString("type").equals("xtMovie", true)) {
                            if (item.getString("type") != "action") {
                                val epDet = adapter.get(index) as JSONObject
                                detailFragment.detailView.setContents(epDet)
                            } else { detailFragment.detailView.setContents(mContents) }
                        }
                        if (index==0) {return true}
                    }
                    // Right only refreshes the details view and is never consumed.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (v is BaseCardView) {
                            val row = rowsAdapter.get(selectedPosition) as CardListRow
                            val adapter = row.adapter as ArrayObjectAdapter
                            val index = adapter.indexOf(v.tag)
                            val item = adapter.get(index) as JSONObject
                            if (!mContents.getString("type").equals("xtMovie", true)) {
                                if (item.getString("type") != "action") {
                                    val epDet = adapter.get(index) as JSONObject
                                    detailFragment.detailView.setContents(epDet)
                                } else { detailFragment.detailView.setContents(mContents) }
                            }
                        } else { detailFragment.detailView.setContents(mContents) }
                    }
                }
            }
            // Other keys and actions fall through to default handling.
            return false
        }

        /**
         * Fills a season row with episode items. If the season JSON lists episode numbers under
         * "episodes", one item is built per entry; otherwise, or on any failure while building,
         * the episodes are fetched from the portal provider.
         */
        fun updateContents(row: CardListRow) {
            var seasonDet = row.contents
            val adapter = row.adapter as ArrayObjectAdapter
            // Episodes listed in the season itself are added directly, otherwise they are loaded from the portal
            try {
                // A missing array yields null, and season!! below then throws, which sends control
                // to the portal load.
                val season = try {if (!seasonDet!!.isNull("episodes")) {seasonDet!!.getJSONArray("episodes")} else null} catch (e: Exception) { null }
                val adapterItems: kotlin.collections.ArrayList<JSONObject> = kotlin.collections.ArrayList()
                if (season!!.length() > 0) {
                    for (i in 0 until season.length()) {
                        // Each episode starts as a full copy of the season made through a string
                        // round trip, so the edits below don't touch the season or other episodes.
                        val episode = JSONObject(seasonDet!!.toString())
                        if (!episode.has("icon") && mContents.has("icon")) { episode.put("icon", mContents.get("icon")) }
                        if (!episode.has("mediaInfo") && mContents.has("mediaInfo")) { episode.put("mediaInfo", mContents.get("mediaInfo")) }
                        // Example: entry 3 in a season named "Season 1" of "Show" gives epNum "3",
                        // name "Episode 3" and seasonName "Show - Season 1".
                        val epNum = season.get(i).toString()
                        episode.put("type", "episode")
                        // When the series has no id, null is put, which removes "seriesId" from
                        // the copy instead of storing it.
                        val id = try {if (!mContents.isNull("id")) {mContents.getString("id")} else null} catch (e: Exception) { null }
                        episode.put("seriesId", id)
                        episode.put("epNum", epNum)
                        episode.put("name", "Episode $epNum")
                        episode.put("seasonName", "${mContents.getString("name")} - ${seasonDet!!.getString("name")}")
                        adapterItems.add(episode)
                    }
                    // Items are added only after the whole loop succeeds, so one bad entry
                    // discards the list and falls through to the portal path; returning here skips
                    // the portal.
                    if (adapterItems.size > 0) { adapter.addAll(adapter.size(), adapterItems)
                        return
                    }
                }
            } catch (e: Exception) { }

            CoroutineScope(Dispatchers.Main).launch {
                try {
                    val serverConfig = ContentsManager.getInstance().serverConfig
                    val plugin = ContentsManager.getInstance().portalProvider
                    val seasonType = try {if (!seasonDet!!.isNull("type")) {seasonDet!!.getString("type")} else ""} catch (e: Exception) { "" }
                    val movieId = try {if (!seasonDet!!.isNull("movieId")) {seasonDet!!.getString("movieId")} else null} catch (e: Exception) { null }
                    // The series id passed to the portal is the season JSON's own "id", not the
                    // outer contents' id.
                    val seriesId = try {if (!seasonDet!!.isNull("id")) {seasonDet!!.getString("id")} else null} catch (e: Exception) { null }
                    // The portal request runs on the IO dispatcher; the adapter is updated back on
                    // the main dispatcher after await.
                    val deferred = async(Dispatchers.IO) {
                        plugin!!.getVods(serverConfig, seasonType, 1, null, movieId, seriesId)
                    }
                    val loaded = deferred.await()
                    // length() counts keys, so an empty response adds nothing.
                    if (loaded.length() > 0) {
                        // "list" must hold an ArrayList of JSONObject; anything else throws and
                        // lands in the catch below.
                        val eps = loaded.get("list") as ArrayList<JSONObject>
                        if (eps.size > 0) {
                            for (i in 0 until eps.size) {
                                val ep = eps[i]
                                if (!ep.has("icon") && mContents.has("icon")) {ep.put("icon", mContents.get("icon"))}
                                if (!ep.has("mediaInfo") && mContents.has("mediaInfo")) {ep.put("mediaInfo", mContents.get("mediaInfo"))}
                            }
                            adapter.addAll(adapter.size(), eps)
                        }
                    }
                } catch (e: Exception) {
                    // Only the failure path clears the activity's busy state.
                    SboxApplication.mainActivity!!.setBusy(false)
                }
            }
        }
    }

    /**
     * Set in onCreateView. The rows fragment is a platform fragment, so it is removed explicitly
     * in onDestroy.
     */
    var contentRowsFragment: ContentRowsFragment? = null
    /**
     * Initialized in onCreateView; the rows fragment's key handler and onStop both rely on it
     * existing.
     */
    lateinit var detailView: SboxDetailsView
    var contentView:View? = contentView
    val contents = mContents
    /**
     * The JSON the details view returns to when the focused row is not an episode row.
     */
    var currentContents = JSONObject()
    /**
     * onResume reads "layMgr", "parcelable" and "view" from it and then clears it, so each saved
     * state is applied once.
     */
    var savedState = JSONObject()
    val restoreState = restoreState

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.contents_detail_fragment, container, false)
        // Reset on every view creation, so a recreated view starts from the main contents again.
        currentContents = contents
        detailView = view.findViewById(R.id.contentsDetailView) as SboxDetailsView
        detailView.viewType = 1
        detailView.setContents(contents)
        contentRowsFragment = ContentRowsFragment(this, contentView, contents)
        // The rows fragment is a platform fragment, so it goes through the activity's platform
        // fragment manager into contentsDetailFragmentLay rather than being a child of this
        // fragment.
        SboxApplication.mainActivity!!.fragmentManager.beginTransaction().replace(R.id.contentsDetailFragmentLay, contentRowsFragment!!).commit()
        return view
    }

    /**
     * For movie and series types, compared ignoring case, the calling card is rebound with the
     * contents, so changes made on this screen show on it. A null or non-card contentView throws
     * and is ignored.
     */
    override fun onDestroy() {
        try {
            val type = contents.getString("type")
            if (type.equals("xtMovie", true)
                || type.equals("xtSeries", true)
                || type.equals("vod", true)
                || type.equals("series", true)) {
                SboxPosterCardPresenter.bindCard(SboxApplication.appContext, contents, contentView as BaseCardView)
                }
        } catch (e: Exception) { }
        contentRowsFragment?.let {
            // State loss is allowed because this can run after the activity has saved its state.
            SboxApplication.mainActivity!!.fragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        try {
            // Each restore step sits in its own try, so a missing layout state doesn't prevent
            // restoring focus.
            val restoreState = savedState.get("layMgr") as RecyclerView.LayoutManager
            val parcel = savedState.get("parcelable") as Parcelable
            restoreState.onRestoreInstanceState(parcel)
        } catch (e: Exception) { }
        try {
            val box = savedState.get("view") as View
            box.requestFocus()
        } catch (e: Exception) { }
        savedState = JSONObject()
    }

    override fun onStart() {
        super.onStart()
        try {
            // When a card has focus and its row's contents is an episode, that episode is shown;
            // otherwise the current contents. Any failure, such as a row without contents or type,
            // leaves the view as it was.
            if (requireActivity().currentFocus is BaseCardView) {
                val focusedView = requireActivity().currentFocus as BaseCardView
                val row = contentRowsFragment!!.rowsAdapter.get(contentRowsFragment!!.selectedPosition) as CardListRow
                val detail = row.contents!!
                if (detail.getString("type").equals("xtEpisode", true)
                    || detail.getString("type").equals("episode", true)) {
                    detailView.setContents(row.contents!!)
                } else {
                    detailView.setContents(currentContents)
                }
            } else {
                detailView.setContents(currentContents)
            }
        } catch (e: Exception) {}
        // Registered on every start and removed in onStop, so this fragment gets activity key
        // events only while it is started.
        SboxApplication.mainActivity!!.keyListeners.add(this)
    }

    override fun onStop() {
        // Unregistering first stops key events before the player is released and busy is cleared.
        SboxApplication.mainActivity!!.keyListeners.remove(this)
        detailView.releasePlayer()
        super.onStop()
        SboxApplication.mainActivity!!.setBusy(false)
    }

    /**
     * Back is consumed on press so that only the release acts, and the screen closes once per key
     * press.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if(event!!.action== KeyEvent.ACTION_DOWN) {
            if(keyCode== KeyEvent.KEYCODE_BACK) {return true}
        } else if(event.action == KeyEvent.ACTION_UP) {
            if(keyCode== KeyEvent.KEYCODE_BACK) {
                // This fragment is an androidx fragment, so it is removed through the support
                // fragment manager with a slide-out animation.
                val transaction = SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction()
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                transaction.remove(this)
                transaction.commit()

                try {
                    // A null restoreState or missing keys throws, and then focus still returns to
                    // contentView without a position restore.
                    val layoutManager = restoreState!!.get("layMgr") as RecyclerView.LayoutManager
                    val parcel = restoreState!!.get("parcelable") as Parcelable
                    layoutManager.onRestoreInstanceState(parcel)
                    contentView?.requestFocus()
                } catch (e: Exception) {
                    contentView?.requestFocus()
                }
                return true
            }
        }
        return false
    }

    override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, rowItem: Any?) {
        val row = rowItem as Row?
    }
}
