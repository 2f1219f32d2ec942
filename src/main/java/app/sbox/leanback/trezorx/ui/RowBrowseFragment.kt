/*
 * Shows a browse screen that turns a JSON descriptor into either a list of card rows or a grid of
 * cards, and loads more content as the selection nears the end. onCreateView reads the
 * descriptor's "type", "addon" and "viewType" keys. It builds a ContentRowsFragment or
 * ContentGridFragment around that JSONObject and places it in the rbFragmentLay container. The
 * outer fragment listens to the child's item selection and calls back into the child's loadRow or
 * loadContent. Each child sets "isLoading" on the JSONObject it loads from, so a second request
 * for the same row or grid is ignored while that flag is true. Both children handle D-pad keys so
 * focus stays inside at the edges and, from the first card or column, moves to the activity's main
 * list.
 */
package app.sbox.leanback.trezorx.ui

import app.addons.BaseAddon
import app.addons.PlugflixAddon
import app.addons.YoutubeAddon
import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.leanback.app.RowsFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.widget.SboxDetailsView
import app.splash.ContentClickListener
import app.splash.EventMenuClickListener
import app.splash.PopupDismissFocusListener
import dispatch.RunnableDispatcher
import com.synedor.leanback.cards.CardListRow
import app.vod.xtream.RecentContents as BaseXtreamClient
import app.vod.xtream.XtreamSeriesProvider as SeriesXtreamClient
import app.vod.xtream.XtreamVodProvider as VodXtreamClient
import com.bumptech.glide.Glide
import com.synedor.leanback.fragment.GridFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import app.channels.ChannelCatalog
import app.channels.ContentsManager as ContentManager
import org.json.JSONObject
import kotlin.jvm.internal.Ref
import epg.PopupMenuItemListener
import app.presenters.ContentCardPresenter
import rows.CardListRowPresenter
import java.util.Locale

/**
 * The constructor's JSONObject is held by reference in contents, not copied. The in-place edits
 * made on the non-custom path (viewType, gridMaxCol, url) are therefore visible to whoever passed
 * it in.
 */
class RowBrowseFragment(`object`: JSONObject) : Fragment(), OnItemViewSelectedListener {
    val contents: JSONObject = `object`
    private lateinit var rootView: FrameLayout
    private lateinit var headerView: FrameLayout
    private lateinit var detailLay: FrameLayout
    lateinit var detailView: SboxDetailsView
    private lateinit var mSpaceView: ViewGroup
    /**
     * True only when the descriptor's "addon" value is a PlugflixAddon. It turns on the black
     * background and the header and detail layouts, and it lets the row key handler push the
     * focused card into detailView.
     */
    var headerVisible = false
    /**
     * Restore data read once in onResume: "layMgr" (a RecyclerView.LayoutManager), "parcelable"
     * (its saved state) and "view" (the view to refocus). It is replaced by an empty object at
     * each onCreateView and after each onResume.
     */
    var savedState = JSONObject()
    /**
     * The child fragment shown in rbFragmentLay, typed as a platform android.app.Fragment.
     * onItemSelected and hasContent branch on its runtime type. It stays null when the
     * custom-content path fails before a child is built.
     */
    var currentFragment: android.app.Fragment? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        savedState = JSONObject()
        val rootView = inflater.inflate(R.layout.row_browse_fragment, container, false)
        this.rootView = rootView.findViewById(R.id.bgView)
        headerView = rootView.findViewById(R.id.rbHeaderLayFrame)
        detailLay = rootView.findViewById(R.id.rbHeaderLay)
        detailView = rootView.findViewById(R.id.row_detail_view)
        mSpaceView = rootView.findViewById(R.id.rbSpaceView)
        // JSONObject.get throws on a missing key, so a descriptor without "addon" lands in the
        // catch and counts as no header.
        headerVisible = try {
            contents.get("addon") is PlugflixAddon
        } catch (e: Exception) {
            false
        }
        if (headerVisible) {
            this.rootView.setBackgroundColor(Color.BLACK)
            headerView.visibility = View.VISIBLE
            detailLay.visibility = View.VISIBLE
        } else {
            this.rootView.setBackgroundResource(R.color.transparency)
            headerView.visibility = View.GONE
            detailLay.visibility = View.GONE
        }
        // A missing or null "type" becomes an empty string and takes the else branch below.
        val rowType = try {
            if (!contents.isNull("type")) contents.getString("type") else ""
        } catch (e: Exception) {
            ""
        }
        // cust_cont descriptors need addon data before the layout can be chosen. The child is
        // therefore built in a coroutine tied to the view lifecycle, with the activity marked busy
        // until the choice is made.
        if (rowType == "cust_cont") {
            viewLifecycleOwner.lifecycleScope.launch {
                SboxApplication.mainActivity!!.setBusy(true)
                var addon: BaseAddon? = null
                var addonObject: JSONObject? = null
                try {
                    // If the cast or addonDataJob fails, addonObject stays null. The !! in the
                    // next block then throws into its catch, no child is built, and the replace
                    // below fails inside its own try.
                    addon = contents["addon"] as BaseAddon
                    addonObject =
                        async(Dispatchers.IO) { addonDataJob(addon!!, this@RowBrowseFragment) }.await() as JSONObject
                } catch (ignored: Exception) {
                }
                try {
                    val finalAddonObject = addonObject!!
                    // The copy goes through JSON text, so the addon-derived keys land on a new
                    // object and the original descriptor is left unchanged. The addon is put back
                    // as the object itself, because the text copy keeps only its string form.
                    val finalContents = JSONObject(contents.toString())
                    finalContents.put("addon", addon)
                    val viewType = finalAddonObject.getString("viewType")
                    finalContents.put("viewType", viewType)
                    finalContents.put("list", finalAddonObject["list"])
                    // Only the "grid" view type (any case) builds a grid; every other value builds
                    // rows.
                    if (viewType.equals("grid", ignoreCase = true)) {
                        val cardType = try {
                            if (!finalAddonObject.isNull("cardType")) finalAddonObject.getString(
                                "cardType"
                            ) else ""
                        } catch (e: Exception) {
                            ""
                        }
                        // For example, cardType "POSTER" lowercases to poster and gives 8 columns,
                        // "long_banner" gives 1, and a missing or other type gives 6. The number
                        // reaches ContentGridFragment through "gridMaxCol".
                        val maxCol = when (cardType.lowercase(Locale.ROOT)) {
                            "poster" -> 8
                            "long_banner" -> 1
                            else -> 6
                        }
                        finalContents.put("gridMaxCol", maxCol)
                        // The spacer is hidden for every grid. For rows it is hidden only when the
                        // header is shown; otherwise onItemSelected toggles it.
                        mSpaceView.visibility = View.GONE
                        val fragment = ContentGridFragment(
                            this@RowBrowseFragment,
                            finalContents
                        )
                        fragment.setSelectionListener(this@RowBrowseFragment)
                        currentFragment = fragment
                    } else {
                        val fragment = ContentRowsFragment(
                            this@RowBrowseFragment,
                            finalContents
                        )
                        fragment.setOnItemViewSelectedListener(this@RowBrowseFragment)
                        currentFragment = fragment
                        if (headerVisible) mSpaceView.visibility = View.GONE
                    }
                } catch (ignored: Exception) {
                }
                // Busy is cleared before the transaction, whether or not building the child
                // succeeded.
                SboxApplication.mainActivity!!.setBusy(false)
                try {
                    // The platform fragment manager is used because currentFragment is an
                    // android.app.Fragment, which the AndroidX manager hosting this fragment
                    // cannot take.
                    requireActivity().fragmentManager.beginTransaction()
                        .replace(R.id.rbFragmentLay, currentFragment!!).commit()
                } catch (ignored: Exception) {
                }
            }
        } else {
            // For a YoutubeAddon without playlists, the descriptor is rewritten in place into a
            // 6-column grid whose "url" is the JSON text of {"type":"videos"}. Any other addon
            // type fails the cast, and the descriptor is left unchanged.
            if (contents.has("addon")) {
                try {
                    val addon = contents["addon"] as YoutubeAddon
                    if (!addon.hasPlaylists()) {
                        contents.put("viewType", "grid")
                        contents.put("gridMaxCol", 6)
                        val ytOnly = JSONObject()
                        ytOnly.put("type", "videos")
                        contents.put("url", ytOnly.toString())
                    }
                } catch (ignored: Exception) {
                }
            }
            // Read after the YouTube rewrite, so that rewrite's "grid" value applies here. A
            // missing or null viewType gives rows.
            val viewType = try {
                if (!contents.isNull("viewType")) contents.getString("viewType") else ""
            } catch (e: Exception) {
                ""
            }
            if (viewType == "grid") {
                mSpaceView.visibility = View.GONE
                val fragment = ContentGridFragment(this, contents)
                fragment.setSelectionListener(this)
                currentFragment = fragment
            } else {
                val fragment = ContentRowsFragment(this, contents)
                fragment.setOnItemViewSelectedListener(this)
                currentFragment = fragment
                if (headerVisible) mSpaceView.visibility = View.GONE
            }
            requireActivity().fragmentManager.beginTransaction()
                .replace(R.id.rbFragmentLay, currentFragment!!).commit()
        }
        return rootView
    }

    /**
     * Restores a saved scroll position and then focus, each in its own try. A missing or wrongly
     * typed entry throws and skips only that step. Clearing savedState afterwards keeps the same
     * state from being applied on a later resume.
     */
    override fun onResume() {
        super.onResume()
        try {
            val layoutManager = savedState["layMgr"] as RecyclerView.LayoutManager
            layoutManager.onRestoreInstanceState(savedState["parcelable"] as Parcelable)
        } catch (ignored: Exception) {
        }
        try {
            val v = savedState["view"] as View
            v.requestFocus()
        } catch (ignored: Exception) {
        }
        savedState = JSONObject()
    }

    /**
     * Resets the activity's busy state on every stop, whether or not a load from this screen set
     * it.
     */
    override fun onStop() {
        super.onStop()
        SboxApplication.mainActivity!!.setBusy(false)
    }

    /**
     * Receives selections from either child and requests the next page. For rows, paging needs at
     * least 10 cards and a selection within the last 10. With 25 cards, index 16 gives 25-16=9,
     * which is below 10, so loadRow(row, false) is called; index 15 gives 10 and is not. For
     * grids, paging starts when fewer than 3 whole rows remain below the selection.
     */
    override fun onItemSelected(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        val fragment = currentFragment
        if (fragment is ContentRowsFragment) {
            val innerFragment = fragment
            if (!headerVisible) {
                // Without the header, the spacer is visible only while row 0 is the selected row.
                mSpaceView.visibility = if (innerFragment.selectedPosition == 0) View.VISIBLE else View.GONE
            }
            // This cast throws for any row that is not a CardListRow, which ends the method.
            row as CardListRow
            val rowData = row.adapter as ArrayObjectAdapter
            val selectedPosition = rowData.indexOf(item)
            // Rows with fewer than 10 cards never page from here. indexOf returns -1 for an item
            // not in the adapter, which makes the remaining count larger than the size.
            if (rowData.size() >= 10) if (rowData.size() - selectedPosition < 10) {
                innerFragment.loadRow(row, false)
            }
        } else if (fragment is ContentGridFragment) {
            val innerFragment = fragment
            // Integer division: with 7 columns and 40 cards, totalRows is 5. Selecting position 21
            // gives currentRow 3 and distRow 2, which calls loadContent(false). columnCount is the
            // companion value last written by a grid's init.
            val totalRows =
                innerFragment.gridAdapter.size() / ContentGridFragment.columnCount
            val currentRow = innerFragment.viewHolder!!.gridView.selectedPosition / ContentGridFragment.columnCount
            val distRow = totalRows - currentRow
            if (distRow < 3) {
                innerFragment.loadContent(false)
            }
        }
    }

    /**
     * Returns whether the current child's RecyclerView adapter holds any items. A null child, any
     * other child type, or a missing view holder or adapter (thrown and caught) all give false.
     */
    fun hasContent(): Boolean {
        var count = 0
        try {
            val fragment = currentFragment
            val adapter: RecyclerView.Adapter<*>
            if (fragment is ContentRowsFragment) adapter =
                fragment.verticalGridView.adapter!! else {
                if (fragment !is ContentGridFragment) return false
                adapter = fragment.viewHolder!!.gridView.adapter!!
            }
            count = adapter.itemCount
        } catch (ignored: Exception) {
        }
        return count != 0
    }

    /**
     * Builds a popup from the descriptor's "urls" array. Each entry's array index is its menu item
     * id, and the array itself goes to EventMenuClickListener. An entry without "name" is skipped
     * but its index is not reused. Icons are loaded through Glide into MenuIconTarget after the
     * item is added. A missing or empty "urls" shows nothing.
     */
    fun showUrlMenu(`object`: JSONObject, anchor: View) {
        val mainActivity = SboxApplication.mainActivity!!
        val contextWrapper =
            ContextThemeWrapper(mainActivity, R.style.SboxPopupMenu)
        val menuHelper =
            PopupMenu(contextWrapper, anchor, Gravity.BOTTOM, 0, R.style.SboxPopupMenu)
        try {
            val urls = `object`.getJSONArray("urls")
            if (urls.length() == 0) return
            val popupMenu = menuHelper.menu
            for (i in 0 until urls.length()) {
                try {
                    val item = urls.getJSONObject(i)
                    val menuItem = popupMenu.add(0, i, 0, item.getString("name"))
                    val icon = try {
                        if (!item.isNull("icon")) item.getString("icon") else ""
                    } catch (e: Exception) {
                        ""
                    }
                    if (icon.isNotEmpty()) {
                        Glide.with(mainActivity).asBitmap().load(icon)
                            .into(MenuIconTarget(menuItem, this))
                    }
                } catch (ignored: Exception) {
                }
            }
            // Force the popup to show the item icons
            val fields = menuHelper.javaClass.declaredFields
            // PopupMenu holds its helper in a private field named mPopup, and setForceShowIcon is
            // called on that helper by reflection. This sits in the same try as show(), so if the
            // field or method cannot be found, the menu is not shown at all.
            for (field in fields) if (field.name == "mPopup") {
                field.isAccessible = true
                val menuPopupHelper = field[menuHelper]
                val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
                val setForceIcons = classPopupHelper.getMethod(
                    "setForceShowIcon",
                    Boolean::class.javaPrimitiveType
                )
                setForceIcons.invoke(menuPopupHelper, true)
                break
            }
            menuHelper.show()
            // Listeners are attached right after show(). The click listener receives the urls
            // array, the descriptor, the anchor and this fragment.
            menuHelper.setOnMenuItemClickListener(EventMenuClickListener(urls, `object`, anchor, this))
            menuHelper.setOnDismissListener(PopupDismissFocusListener(anchor, 0))
        } catch (ignored: Exception) {
        }
    }

    /**
     * Row-list child. It fills rowsAdapter according to the descriptor's "type" and source keys,
     * registers with ContentManager for refresh and change callbacks, and loads rows page by page
     * through loadRow. It keeps loadRow's coroutines in pendingJobs so they can be cancelled when
     * its view is destroyed.
     */
    @SuppressLint("ValidFragment")
    class ContentRowsFragment(
        val mParents: RowBrowseFragment,
        val mContents: JSONObject
    ) : RowsFragment(),
        View.OnKeyListener,
        ContentManager.RefreshListener,
        ContentManager.ChangeListener {
        /**
         * Card index stored on a LEFT key-down and compared on key-up. Leaving to the main list
         * therefore needs a left press that both starts and ends on the first card.
         */
        private var selectedCardIndex = 0
        /**
         * History row now in rowsAdapter, or null. loadHomeRows creates it, and onRefresh creates,
         * refills or removes it.
         */
        var historyRow: CardListRow? = null
        val contents: JSONObject get() = mContents
        /**
         * Channel favorites row on the home page, or null. onRefresh inserts it at index 0, or at
         * 1 when a history row exists.
         */
        private var favoritesRow: CardListRow? = null
        /**
         * Favorites folder row maintained by onChanged. Its non-null value tells onChanged to
         * refill or remove the row instead of inserting a new one.
         */
        var favFolderRow: CardListRow? = null
        /**
         * An IO dispatcher view that runs at most 5 tasks in parallel. It is public so loading
         * code can share the same limit.
         */
        val loadLimiter = Dispatchers.IO.limitedParallelism(5)
        /**
         * Holds only the jobs launched by loadRow. Coroutines started in onCreateView,
         * loadHomeRows, loadCollections and loadXtreamRows are not added here.
         */
        private val pendingJobs = ArrayList<Job>()
        val rowsAdapter: ArrayObjectAdapter = ArrayObjectAdapter(CardListRowPresenter())

        /**
         * Sets the adapter and click listener in init, so the base RowsFragment already has them
         * when it builds its view.
         */
        init {
            val state = JSONObject()
            adapter = rowsAdapter
            onItemViewClickedListener = ContentClickListener(this)
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            val rootView = super.onCreateView(inflater, container, savedInstanceState)
            // With the header shown, row alignment ignores padding and uses a 100 percent item
            // offset instead of the base fragment's default.
            if (mParents.headerVisible) {
                verticalGridView.setItemAlignmentOffsetWithPadding(false)
                verticalGridView.setItemAlignmentOffsetPercent(100f)
            }
            try {
                // Dispatches on the lowercased "type". "home" gets fixed rows plus collections and
                // refresh callbacks. group, webcast and replay_ev get collection rows. Otherwise
                // the source key decides, checked in the order "addon", then "xtKey", then a
                // type-based loader. A missing "type" throws, and the catch only clears busy.
                val type = mContents.getString("type").lowercase(Locale.getDefault())
                if (type == "home") {
                    val contentManager = ContentManager.getInstance()
                    // The contains check keeps the listener from being added twice when the view
                    // is recreated; onDestroyView removes it.
                    if (!contentManager.refreshListeners.contains(this)) {
                        contentManager.refreshListeners.add(this)
                    }
                    loadHomeRows()
                } else if (type == "group" || type == "webcast" || type == "replay_ev") {
                    loadCollections()
                } else {
                    // The addon branch marks busy here; clearing it is left to
                    // createAddonRowsCoroutine.
                    if (mContents.has("addon")) {
                        val cardPresenter = ContentCardPresenter(mParents.requireContext(), this)
                        SboxApplication.mainActivity!!.setBusy(true)
                        CoroutineScope(Dispatchers.Main).launch { createAddonRowsCoroutine(this@ContentRowsFragment, cardPresenter) }
                    } else if (mContents.has("xtKey")) {
                        // The xtream history row is rebuilt in onRefresh, so refresh callbacks are
                        // registered only when VOD history is enabled. Change callbacks, which
                        // drive the favorites folder in onChanged, are always registered.
                        if (ContentManager.getInstance().showVodHistory) {
                            val contentManager = ContentManager.getInstance()
                            if (!contentManager.refreshListeners.contains(this)) {
                                contentManager.refreshListeners.add(this)
                            }
                        }
                        ContentManager.getInstance().addChangeListener(this)
                        loadXtreamRows()
                    } else {
                        ContentManager.getInstance().addChangeListener(this)
                        CoroutineScope(Dispatchers.Main).launch { createRows(this@ContentRowsFragment, type) }
                    }
                }
            } catch (e: Exception) {
                SboxApplication.mainActivity!!.setBusy(false)
            }
            return rootView
        }

        /**
         * Cancels still-active paging jobs and unregisters both ContentManager listeners before
         * the base class tears down the view, so ContentManager no longer holds this fragment as a
         * listener.
         */
        override fun onDestroyView() {
            try {
                for (pendingJob in pendingJobs) {
                    if (pendingJob.isActive) {
                        pendingJob.cancel()
                    }
                }
            } catch (ignored: Exception) {}
            val contentManager = ContentManager.getInstance()
            contentManager.refreshListeners.remove(this)
            ContentManager.getInstance().removeChangeListener(this)
            super.onDestroyView()
        }

        /**
         * A missing or wrongly typed "collections" value leaves an empty list, which is still
         * handed to CreateGroupRowsCoroutine.
         */
        private fun loadCollections() {
            val cardPresenter = ContentCardPresenter(mParents.requireContext(), this)
            try {
                var groups = ArrayList<JSONObject>()
                try {
                    groups = mContents["collections"] as ArrayList<JSONObject>
                } catch (ignored: Exception) {
                }
                CoroutineScope(Dispatchers.Main).launch { CreateGroupRowsCoroutine(groups, cardPresenter, this@ContentRowsFragment).invoke(this) }
            } catch (ignored: Exception) {
            }
        }

        /**
         * Builds the home page in order: channel history, then channel favorites, then one row per
         * collection. The first two are skipped when serverConfig's "hideLive" is true or their
         * list is empty. Collections with "xtKey" or "addon" get a loading card and their own
         * coroutine. All others load through loadRow with isRefresh true.
         */
        private fun loadHomeRows() {
            val cardPresenter =
                ContentCardPresenter(mParents.requireContext(), this)
            val appConfig = ContentManager.getInstance().serverConfig
            var hideLive = false
            try {
                // A missing "hideLive" key throws, which leaves live rows shown.
                hideLive = appConfig.getBoolean("hideLive")
            } catch (ignored: Exception) {
            }
            if (!hideLive) {
                try {
                    val history = ChannelCatalog.getInstance().groupMap["*hist"] as ArrayList<JSONObject>
                    if (history.size > 0) {
                        // Header id 0 marks the history row. Favorites and every collection row
                        // share id 1.
                        val headerItem = HeaderItem(0L, mParents.requireContext().resources.getString(R.string.ch_history))
                        val listRowAdapter = ArrayObjectAdapter(cardPresenter)
                        val historyObject1 = JSONObject()
                        historyRow = CardListRow(headerItem, listRowAdapter, historyObject1)
                        rowsAdapter.add(rowsAdapter.size(), historyRow)
                        listRowAdapter.addAll(0, history)
                    }
                } catch (ignored: Exception) {
                }
                try {
                    val favorites = ChannelCatalog.getInstance().groupMap["*fav"] as ArrayList<JSONObject>
                    if (favorites.size > 0) {
                        val headerItem = HeaderItem(1L, mParents.requireContext().resources.getString(R.string.ch_fav))
                        val listRowAdapter = ArrayObjectAdapter(cardPresenter)
                        val favoritesObject = JSONObject()
                        favoritesRow = CardListRow(headerItem, listRowAdapter, favoritesObject)
                        rowsAdapter.add(rowsAdapter.size(), favoritesRow)
                        listRowAdapter.addAll(0, favorites)
                    }
                } catch (ignored: Exception) {
                }
            }
            var groups = ArrayList<JSONObject>()
            try {
                groups = mContents["collections"] as ArrayList<JSONObject>
            } catch (ignored: Exception) {
            }
            val count = groups.size
            for (i in 0 until count) {
                try {
                    val group = groups[i]
                    var isAdult = false
                    try {
                        isAdult = group.getBoolean("isAdult")
                    } catch (ignored: Exception) {
                    }
                    // Adult collections are skipped entirely until ContentManager reports
                    // isLoaded.
                    if (isAdult && !ContentManager.getInstance().isLoaded) continue
                    val headerItem = HeaderItem(1L, group.getString("name"))
                    val listRowAdapter = ArrayObjectAdapter(cardPresenter)
                    val rowObj = CardListRow(headerItem, listRowAdapter, group)
                    var type = ""
                    try {
                        if (!group.isNull("type")) type = group.getString("type")
                    } catch (ignored: Exception) {
                    }
                    // The row and a {type: "loading", isShow: true} card are added right away, so
                    // the row has a card before its coroutine runs. The xtream and addon cases
                    // differ only in the coroutine they launch.
                    if (group.has("xtKey")) {
                        rowsAdapter.add(rowsAdapter.size(), rowObj)
                        val xObject = JSONObject()
                        xObject.put("type", "loading")
                        xObject.put("isShow", true)
                        listRowAdapter.add(listRowAdapter.size(), xObject)
                        CoroutineScope(Dispatchers.Main).launch {
                            CreateHomeRowsCoroutine(group, listRowAdapter, this@ContentRowsFragment, rowObj).invoke(this)
                        }
                    } else if (group.has("addon")) {
                        rowsAdapter.add(rowsAdapter.size(), rowObj)
                        val xObject = JSONObject()
                        xObject.put("type", "loading")
                        xObject.put("isShow", true)
                        listRowAdapter.add(listRowAdapter.size(), xObject)
                        CoroutineScope(Dispatchers.Main).launch {
                            HomeRowsPageCoroutine(group, listRowAdapter, this@ContentRowsFragment, rowObj).invoke(this)
                        }
                    } else {
                        // Plain collections use loadRow's portal-provider branch with nextPos 1.
                        loadRow(rowObj, true)
                    }
                } catch (ignored: Exception) {
                }
            }
            // Focus moves into the rows, and the step fragment's hideContent is called, only when
            // at least one row was added.
            try {
                if (rowsAdapter.size() > 0) {
                    verticalGridView.requestFocus()
                    SboxApplication.mainActivity!!.stepFragment!!.hideContent()
                }
            } catch (ignored: Exception) {
            }
        }

        /**
         * Marks busy and hands the xtKey (empty when missing or null) and a new card presenter to
         * CreateXtreamRowsContinuation.
         */
        private fun loadXtreamRows() {
            val objAdapter = ContentCardPresenter(mParents.requireContext(), this)
            SboxApplication.mainActivity!!.setBusy(true)
            val xtKey = try {
                if (!mContents.isNull("xtKey")) mContents.getString("xtKey") else ""
            } catch (e: Exception) {
                ""
            }
            CoroutineScope(Dispatchers.Main).launch { CreateXtreamRowsContinuation(xtKey, objAdapter, this@ContentRowsFragment).invoke(this) }
        }

        /**
         * Offers Delete and Delete all only for cards whose JSON has "isHistory" true; a missing
         * flag counts as false and shows nothing. Unlike showUrlMenu, the icon reflection has its
         * own try, so the menu still shows if that step fails.
         */
        @SuppressLint("RestrictedApi")
        private fun showItemMenu(`object`: JSONObject, anchor: View) {
            val mainActivity = SboxApplication.mainActivity!!
            val contextWrapper =
                ContextThemeWrapper(mainActivity, R.style.SboxPopupMenu)
            val menuHelper =
                PopupMenu(contextWrapper, anchor, Gravity.CENTER, 0, R.style.SboxPopupMenu)
            try {
                if (!try {
                        `object`.getBoolean("isHistory")
                    } catch (ignored: Exception) {
                        false
                    }
                ) return
                val popupMenu = menuHelper.menu
                val menuItem = popupMenu.add(R.string.delete)
                menuItem.setIcon(R.drawable.ic_baseline_delete_forever_w)
                val menuItem2 = popupMenu.add(R.string.delete_all)
                menuItem2.setIcon(R.drawable.ic_baseline_delete_forever_w)
            } catch (e: Exception) {
                return
            }
            // Force the popup to show the item icons
            try {
                val fields = menuHelper.javaClass.declaredFields
                for (field in fields) {
                    if (field.name == "mPopup") {
                        field.isAccessible = true
                        val menuPopupHelper = field[menuHelper]
                        val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
                        val setForceIcons = classPopupHelper.getMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
                        setForceIcons.invoke(menuPopupHelper, true)
                        break
                    }
                }
            } catch (ignored: Exception) {
            }
            menuHelper.show()
            menuHelper.setOnMenuItemClickListener(PopupMenuItemListener(mainActivity, `object`, this))
        }

        /**
         * Brings the history and favorites rows in line with their sources. On the home page both
         * lists come from ChannelCatalog's "*hist" and "*fav" groups. On xtream pages, history
         * comes from the client registered under xtKey and favorites stay empty. A row is created
         * when missing, refilled in place when present, and removed when its list is empty.
         */
        override fun onRefresh(clearRows: Boolean) {
            val cardPresenter = ContentCardPresenter(
                SboxApplication.appContext,
                this
            )
            var history = ArrayList<JSONObject>()
            var favorites = ArrayList<JSONObject>()
            try {
                val type = mContents.getString("type").lowercase(Locale.getDefault())
                var headerItemId = R.string.ch_history
                val adapterPos: Int
                if (type == "home") {
                    // On the home page a clearRows request returns before any row is touched.
                    if (clearRows) return
                    history = ChannelCatalog.getInstance().groupMap["*hist"] as ArrayList<JSONObject>
                    favorites = ChannelCatalog.getInstance().groupMap["*fav"] as ArrayList<JSONObject>
                    adapterPos = 0
                } else if (mContents.has("xtKey")) {
                    var xtKey = ""
                    try {
                        if (!mContents.isNull("xtKey")) xtKey = mContents.getString("xtKey")
                    } catch (ignored: Exception) {
                    }
                    val xtKeyObj = ContentManager.getInstance().clients[xtKey] as BaseXtreamClient
                    history = xtKeyObj.history
                    headerItemId = R.string.history
                    // Index 1 inserts the xtream history row after the page's first row. Its
                    // header uses the general history string rather than the channel one.
                    adapterPos = 1
                } else {
                    // Any other type keeps both lists empty, so existing history and favorites
                    // rows are removed.
                    adapterPos = 0
                }
                if (history.size > 0) {
                    val listRowAdapter: ArrayObjectAdapter
                    if (historyRow == null) {
                        val headerItem = HeaderItem(0L, mParents.requireContext().resources.getString(headerItemId))
                        listRowAdapter = ArrayObjectAdapter(cardPresenter)
                        val historyObject1 = JSONObject()
                        historyRow = CardListRow(headerItem, listRowAdapter, historyObject1)
                        rowsAdapter.add(adapterPos, historyRow)
                    } else {
                        listRowAdapter = historyRow!!.adapter as ArrayObjectAdapter
                        listRowAdapter.clear()
                    }
                    listRowAdapter.addAll(0, history)
                } else {
                    if (historyRow != null) rowsAdapter.remove(historyRow)
                    historyRow = null
                }
            } catch (ignored: Exception) {
            }
            try {
                if (favorites.size > 0) {
                    val listRowAdapter: ArrayObjectAdapter
                    if (favoritesRow == null) {
                        val headerItem = HeaderItem(1L, mParents.requireContext().resources.getString(R.string.ch_fav))
                        listRowAdapter = ArrayObjectAdapter(cardPresenter)
                        val favoritesObject1 = JSONObject()
                        favoritesRow = CardListRow(headerItem, listRowAdapter, favoritesObject1)
                        // Favorites follow history: index 0 when there is no history row,
                        // otherwise index 1.
                        if (historyRow == null) rowsAdapter.add(0, favoritesRow) else rowsAdapter.add(1, favoritesRow)
                    } else {
                        listRowAdapter = favoritesRow!!.adapter as ArrayObjectAdapter
                        listRowAdapter.clear()
                    }
                    listRowAdapter.addAll(0, favorites)
                } else {
                    if (favoritesRow != null) rowsAdapter.remove(favoritesRow)
                    favoritesRow = null
                }
            } catch (ignored: Exception) {
            }
            try {
                // The rows were edited in place, so the whole vertical grid is told to rebind.
                verticalGridView.adapter!!.notifyDataSetChanged()
            } catch (ignored: Exception) {
            }
        }

        /**
         * Keeps a favorites folder in step with the xtream client's favorites. With no folder row
         * yet, the first row gets a leading folder card with id "*fav" (type favFolder, opened as
         * a grid). A separate Folder row of favorites is also inserted at position 2, or at 1 when
         * there is no history. When favFolderRow exists, only its cards are replaced. When
         * favorites are then empty, both the folder card and the row are removed.
         */
        override fun onChanged() {
            run update@{
                var suffix = "movie"
                // Position 2 counts the page's first row and the history row. It drops to 1 when
                // history is hidden or empty, or when the type is neither xtreamvod nor
                // xtreamseries.
                var position = 2
                var xtKey = ""
                var movies = ArrayList<JSONObject>()
                // rowData is the first row's card adapter. return@update leaves only the run
                // block, so the notify below still runs. An exception instead returns from
                // onChanged without notifying.
                val rowData = try {
                    val type = mContents.getString("type").lowercase(Locale.ROOT)
                    xtKey = try {
                        if (!mContents.isNull("xtKey")) mContents.getString("xtKey") else ""
                    } catch (e: Exception) {
                        ""
                    }
                    try {
                        if (type == "xtreamvod") {
                            val contentManager = ContentManager.getInstance()
                            val obj = contentManager.clients[xtKey] as VodXtreamClient
                            movies = obj.favorites
                            if (!contentManager.showVodHistory || obj.history.size <= 0) {
                                position = 1
                            }
                        } else if (type == "xtreamseries") {
                            val contentManager = ContentManager.getInstance()
                            val obj = contentManager.clients[xtKey] as SeriesXtreamClient
                            movies = obj.favorites
                            suffix = "series"
                            if (!contentManager.showVodHistory || obj.history.size <= 0) {
                                position = 1
                            }
                        } else {
                            position = 1
                        }
                    } catch (e: Exception) {
                        position = 1
                    }
                    if (favFolderRow != null) {
                        val listRowAdapter = favFolderRow!!.adapter as ArrayObjectAdapter
                        listRowAdapter.clear()
                        if (movies.size > 0) listRowAdapter.addAll(0, movies) else {
                            // Searches the first row for the folder card by its "*fav" id rather
                            // than assuming it sits at index 0.
                            val firstRowData = (rowsAdapter.get(0) as CardListRow).adapter as ArrayObjectAdapter
                            for (i in 0 until firstRowData.size()) {
                                val `object` = firstRowData.get(i) as JSONObject
                                val objId = try {
                                    if (!`object`.isNull("id")) `object`.getString("id") else ""
                                } catch (e: Exception) {
                                    ""
                                }
                                if (objId.equals("*fav", ignoreCase = true)) {
                                    firstRowData.remove(`object`)
                                    rowsAdapter.remove(favFolderRow)
                                    favFolderRow = null
                                    break
                                }
                            }
                        }
                        return@update
                    }
                    // Nothing is inserted while there are no favorites and no folder row.
                    if (movies.size <= 0) return@update
                    (rowsAdapter.get(0) as CardListRow).adapter as ArrayObjectAdapter
                } catch (e: Exception) {
                    return
                }
                // An empty first row, or a first card without "id", leaves isFolder false, so a
                // new folder card is added at index 0.
                var isFolder = false
                try {
                    val targetFolder = rowData.get(0) as JSONObject
                    isFolder = targetFolder.getString("id") == "*fav"
                } catch (ignored: Exception) {
                }
                try {
                    if (!isFolder) {
                        val data = JSONObject()
                        data.put("type", "favFolder")
                        data.put("viewType", "grid")
                        data.put("mType", suffix)
                        data.put("xtKey", xtKey)
                        data.put("name", SboxApplication.appContext.resources.getString(R.string.fav))
                        data.put("id", "*fav")
                        data.put("list", movies)
                        rowData.add(0, data)
                    } else {
                        val targetFolder = rowData.get(0) as JSONObject
                        targetFolder.put("list", movies)
                    }
                    // The Folder row's JSON and the folder card share the same movies list object.
                    val data = JSONObject()
                    data.put("type", "Folder")
                    data.put("id", "*fav")
                    data.put("name", SboxApplication.appContext.resources.getString(R.string.fav))
                    data.put("list", movies)
                    val objAdapter = ContentCardPresenter(mParents.requireContext(), this)
                    val headerItem = HeaderItem(1L, data.getString("name"))
                    val rowAdapter = ArrayObjectAdapter(objAdapter)
                    favFolderRow = CardListRow(headerItem, rowAdapter, data)
                    rowsAdapter.add(position, favFolderRow)
                    rowAdapter.addAll(0, movies)
                } catch (ignored: Exception) {
                    return
                }
            }
            try {
                verticalGridView.adapter!!.notifyDataSetChanged()
            } catch (ignored: Exception) {
            }
        }

        /**
         * Loads the first page (isRefresh true) or the next page of one row, choosing the source
         * from the row's JSON. Addon rows page by "url" and then "nextUrl". Xtream rows page by
         * "nextPos" with a per-row "map". Other rows go through the portal provider by type,
         * category and "nextPos". "isLoading" is set before any launch, so repeated calls from
         * onItemSelected do nothing while it is true.
         */
        fun loadRow(rowObj: CardListRow, isRefresh: Boolean) {
            val dObject = rowObj.contents
            val hasXtKey = try {
                if (dObject.has("isLoading")) {
                    val isLoading = dObject.getBoolean("isLoading")
                    if (isLoading) return
                }
                dObject.put("isLoading", true)
                if (dObject.has("addon")) {
                    val nextUrl =
                        try {
                            if (!dObject.isNull("nextUrl")) dObject.getString("nextUrl") else ""
                        } catch (e: Exception) {
                            ""
                        }
                    var readUrl = dObject.getString("url")
                    if (!isRefresh) {
                        // An empty nextUrl stops paging: the flag is reset and nothing is
                        // launched.
                        if (nextUrl.isEmpty()) {
                            dObject.put("isLoading", false)
                            return
                        }
                        readUrl = nextUrl
                    }
                    val tmp = CoroutineScope(Dispatchers.Main).launch {
                        UpdateContentsJobContinuation(Ref.ObjectRef<JSONObject?>().also { it.element = dObject }, isRefresh, this@ContentRowsFragment, rowObj, Ref.ObjectRef<String?>().also { it.element = readUrl }).invoke(this)
                    }
                    pendingJobs.add(tmp)
                    return
                }
                // This is the try block's value: true for xtream rows. Addon rows have already
                // returned above.
                dObject.has("xtKey")
            } catch (e: Exception) {
                dObject.put("isLoading", false)
                return
            }
            if (hasXtKey) {
                var nextPos = 0
                if (!isRefresh) {
                    // A next-page call needs a stored integer nextPos. Without one, paging stops
                    // and the flag is reset.
                    nextPos = try {
                        dObject.getInt("nextPos")
                    } catch (e: Exception) {
                        dObject.put("isLoading", false)
                        return
                    }
                }
                try {
                    var xtKey = ""
                    try {
                        if (!dObject.isNull("xtKey")) xtKey = dObject.getString("xtKey")
                    } catch (ignored: Exception) {
                    }
                    val client = ContentManager.getInstance().clients[xtKey] as BaseXtreamClient
                    // The per-row "map" object is created and stored on first use, so later pages
                    // receive the same instance.
                    val map = try {
                        dObject.getJSONObject("map")
                    } catch (e: Exception) {
                        val newMap = JSONObject()
                        dObject.put("map", newMap)
                        newMap
                    }
                    val tmp = CoroutineScope(Dispatchers.Main).launch {
                        contentRowsUpdateJob(this, isRefresh, Ref.ObjectRef<JSONObject>().also { it.element = dObject }, this@ContentRowsFragment, rowObj, Ref.IntRef().also { it.element = nextPos }, client, map)
                    }
                    pendingJobs.add(tmp)
                } catch (e: Exception) {
                    // If the client lookup or cast fails, "nextPos" is removed, so later next-page
                    // calls stop at the getInt above.
                    dObject.remove("nextPos")
                }
                return
            }
            // Portal rows start counting at 1, while xtream rows start at 0.
            var nextPos = 1
            if (!isRefresh) {
                nextPos = try {
                    dObject.getInt("nextPos")
                } catch (e: Exception) {
                    dObject.put("isLoading", false)
                    return
                }
            }
            try {
                val type = dObject.getString("type").lowercase(Locale.ROOT)
                val provider = ContentManager.getInstance().portalProvider
                val settings = ContentManager.getInstance().serverConfig
                // category defaults to "*" when missing or null.
                var category = "*"
                try {
                    if (!dObject.isNull("category")) category = dObject.getString("category")
                } catch (ignored: Exception) {
                }
                val tmp = CoroutineScope(Dispatchers.Main).launch {
                    UpdateContentsContinuation(rowObj, isRefresh, Ref.ObjectRef<JSONObject?>().also { it.element = dObject }, this@ContentRowsFragment, provider, settings, type, Ref.IntRef().also { it.element = nextPos }, Ref.ObjectRef<String?>().also { it.element = category }).invoke(this)
                }
                pendingJobs.add(tmp)
            } catch (e: Exception) {
                dObject.put("isLoading", false)
            }
        }

        /**
         * On key-down, UP on the first row, DOWN on the last row and LEFT on the first card are
         * consumed, so focus stays in the rows; a long-pressed center opens the item menu. On
         * key-up, MENU opens the item menu. UP, DOWN, RIGHT and LEFT copy the focused card into
         * the parent's detailView when the header is shown. LEFT that starts and ends on the first
         * card moves focus to the main list.
         */
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
            if (event!!.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> if (selectedPosition == 0) return true
                    KeyEvent.KEYCODE_DPAD_DOWN -> if (selectedPosition == rowsAdapter.size() - 1) return true
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Casts the key's view to a card; a non-card view throws out of onKey.
                        val card = v as BaseCardView
                        val row = rowsAdapter.get(selectedPosition) as CardListRow
                        val listRowAdapter = row.adapter as ArrayObjectAdapter
                        // Stored on key-down for the key-up check below. indexOf gives -1 when the
                        // card's tag is not in the row.
                        selectedCardIndex = listRowAdapter.indexOf(card.tag)
                        if (selectedCardIndex == 0) return true
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER -> if (event.isLongPress) try {
                        val `object` = (v as BaseCardView).tag as JSONObject
                        showItemMenu(`object`, v)
                    } catch (ignored: Exception) {
                    }
                }
            } else if (event.action == KeyEvent.ACTION_UP) {
                when (keyCode) {
                    KeyEvent.KEYCODE_MENU -> {
                        try {
                            val `object` = (v as BaseCardView).tag as JSONObject
                            showItemMenu(`object`, v)
                        } catch (ignored: Exception) {
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (v is BaseCardView && mParents.headerVisible) {
                            val selectedRow = rowsAdapter.get(selectedPosition) as CardListRow
                            val listRowAdapter = selectedRow.adapter as ArrayObjectAdapter
                            val index = listRowAdapter.indexOf(v.tag)
                            mParents.detailView.setContents(listRowAdapter.get(index) as JSONObject)
                        }
                        // Reports the key as consumed only on the top row, matching the key-down
                        // block.
                        return selectedPosition == 0
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (v is BaseCardView && mParents.headerVisible) {
                            val selectedRow = rowsAdapter.get(selectedPosition) as CardListRow
                            val listRowAdapter = selectedRow.adapter as ArrayObjectAdapter
                            val index = listRowAdapter.indexOf(v.tag)
                            mParents.detailView.setContents(listRowAdapter.get(index) as JSONObject)
                        }
                        return selectedPosition == rowsAdapter.size() - 1
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> if (v is BaseCardView && mParents.headerVisible) {
                        val selectedRow = rowsAdapter.get(selectedPosition) as CardListRow
                        val listRowAdapter = selectedRow.adapter as ArrayObjectAdapter
                        val index = listRowAdapter.indexOf(v.tag)
                        mParents.detailView.setContents(listRowAdapter.get(index) as JSONObject)
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        val card = v as BaseCardView
                        val row = rowsAdapter.get(selectedPosition) as CardListRow
                        val listRowAdapter = row.adapter as ArrayObjectAdapter
                        val selectedIndex = listRowAdapter.indexOf(card.tag)
                        // Both indexes must be 0, meaning the press began and ended on the first
                        // card. A left move from the second card onto the first therefore stays in
                        // the row instead of jumping out.
                        if (selectedCardIndex == 0 && selectedIndex == 0) {
                            val mainActivity = SboxApplication.mainActivity
                            val currentFragment = mainActivity!!.stepFragment!!
                            currentFragment.mainList.requestFocus()
                            return true
                        }
                        // Returns false when there is no detail view to update, so default
                        // handling continues.
                        if (!mParents.headerVisible) return false
                        mParents.detailView.setContents(listRowAdapter.get(selectedIndex) as JSONObject)
                    }
                }
            }
            return false
        }

        companion object {
            const val FIRST_ROW = 0
        }
    }

    /**
     * Grid child. It shows one list of cards in as many columns as "gridMaxCol" says (7 when
     * missing). It loads the first batch when its view is created and later pages through
     * loadContent, and it consumes edge keys the same way the rows child does.
     */
    @SuppressLint("ValidFragment")
    class ContentGridFragment(
        val mFragment: RowBrowseFragment,
        private val mContents: JSONObject
    ) : GridFragment(),
        View.OnKeyListener {
        /**
         * Building this fragment needs SboxApplication.mainActivity to be set; otherwise the !!
         * throws during construction.
         */
        val gridAdapter: ArrayObjectAdapter = ArrayObjectAdapter(
            ContentCardPresenter(
                SboxApplication.mainActivity!!,
                this
            )
        )
        /**
         * Column of the selection at LEFT key-down, compared at key-up.
         */
        private var column = 0

        init {
            val gridPresenter = VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_MEDIUM, false)
            val maxCol = try {
                mContents.getInt("gridMaxCol")
            } catch (e: Exception) {
                7
            }
            // Writes the companion count that this grid's onKey and the parent's onItemSelected
            // divide by.
            columnCount = maxCol
            gridPresenter.numberOfColumns = maxCol
            gridPresenter.shadowEnabled = false
            setPresenter(gridPresenter)
            setAdapter(gridAdapter)
            val clickListener = ContentClickListener(this)
            onItemViewClickedListener = clickListener
            // The same listener goes on both the fragment and its presenter.
            presenter?.onItemViewClickedListener = clickListener
        }

        /**
         * Loads the grid's first batch (isRefresh true) or its next page, guarded by "isLoading"
         * on the descriptor. Xtream grids load only once: a next-page request resets the flag and
         * returns. Addon grids read "url" on refresh and "nextUrl" afterwards, and an empty
         * nextUrl ends paging.
         */
        fun loadContent(isRefresh: Boolean) {
            if (mContents.has("isLoading")) {
                val isLoading = mContents.getBoolean("isLoading")
                if (isLoading) return
            }
            mContents.put("isLoading", true)
            // Only the first load shows busy; page loads run without it.
            if (isRefresh) SboxApplication.mainActivity!!.setBusy(true)
            if (mContents.has("xtKey")) {
                if (!isRefresh) {
                    mContents.put("isLoading", false)
                    return
                }
                val xtKey = try {
                    if (!mContents.isNull("xtKey")) mContents.getString("xtKey") else ""
                } catch (e: Exception) {
                    ""
                }
                CoroutineScope(Dispatchers.Main).launch { loadContentGrid(xtKey, Ref.ObjectRef<JSONObject>().also { it.element = mContents }, this@ContentGridFragment, isRefresh) }
            } else {
                if (!mContents.has("addon")) return
                val nextUrl =
                    try {
                        if (!mContents.isNull("nextUrl")) mContents.getString("nextUrl") else ""
                    } catch (e: Exception) {
                        ""
                    }
                var readUrl = mContents.getString("url")
                if (!isRefresh) {
                    if (nextUrl.isEmpty()) {
                        return
                    }
                    readUrl = nextUrl
                } else if (mContents.has("list")) {
                    val contentArray = mContents["list"] as ArrayList<JSONObject>
                    gridAdapter.addAll(gridAdapter.size(), contentArray)
                    // The cards are in at once: after the view is attached, focus the grid and collapse the menu.
                    if (contentArray.isNotEmpty()) Handler().postDelayed(RunnableDispatcher(this), 100)
                    SboxApplication.mainActivity!!.setBusy(false)
                    return
                } else {
                    SboxApplication.mainActivity!!.setBusy(true)
                }
                CoroutineScope(Dispatchers.Main).launch { updateContentGridJob(Ref.ObjectRef<JSONObject>().also { it.element = mContents }, this@ContentGridFragment, Ref.ObjectRef<String>().also { it.element = readUrl }) }
            }
        }

        /**
         * Returns whether to consume a key. UP in the first row, RIGHT on the last item and LEFT
         * in column 0 are consumed on both down and up, so focus stays in the grid. LEFT returns
         * focus to the main list only when both the down and the up happened in column 0. With 6
         * columns, position 12 gives 12 % 6 = 0 and leaves the grid; position 13 gives 1 and does
         * not.
         */
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
            var suppress = false
            if (event!!.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> if (viewHolder!!.gridView.selectedPosition < columnCount) {
                        suppress = true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> if (viewHolder!!.gridView.selectedPosition >= viewHolder!!.gridView.adapter!!.itemCount - 1) {
                        suppress = true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        column = viewHolder!!.gridView.selectedPosition % columnCount
                        if (column == 0) suppress = true
                    }
                }
            } else if (event.action == KeyEvent.ACTION_UP) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> if (viewHolder!!.gridView.selectedPosition < columnCount) {
                        suppress = true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> if (viewHolder!!.gridView.selectedPosition >= viewHolder!!.gridView.adapter!!.itemCount - 1) {
                        suppress = true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        val nColumn = viewHolder!!.gridView.selectedPosition % columnCount
                        if (column == 0 && nColumn == 0) {
                            val mainActivity = SboxApplication.mainActivity
                            val currentFragment = mainActivity!!.stepFragment!!
                            currentFragment.mainList.requestFocus()
                            suppress = true
                        }
                    }
                }
            }
            return suppress
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val rootView = super.onCreateView(inflater, container, savedInstanceState)
            loadContent(true)
            // The 100 ms delay runs the focus request after the base fragment has had time to
            // attach its grid view. A view holder that is still missing throws and is ignored.
            Handler().postDelayed({
                try {
                    viewHolder!!.gridView.requestFocus()
                } catch (ignored: Exception) {
                }
            }, 100)
            return rootView
        }

        /**
         * Shared by every ContentGridFragment instance, so two grids alive at once both use the
         * count of the one created last.
         */
        companion object {
            // Column count of the most recently created grid
            var columnCount = 7
        }
    }
}
