/*
 * Shows a stacked browse screen over the main activity for one JSON content node. The node's
 * children appear in a child fragment, either rows of cards or a paged grid. Every navigation
 * level is a JSONObject on the historys stack. It holds "contents" and "title", and pushHistory
 * later adds "contentsFragment" and "focusView"; the child fragments cache their "adapter" there,
 * so going back reuses cards already loaded. While started, the screen receives keys through
 * mainActivity.keyListeners: BACK pops one level, or removes the whole screen at the last level.
 * Selection callbacks request more cards as focus nears the end of a row or grid.
 */
package app.sbox.leanback.trezorx.ui

import app.addons.BaseAddon
import app.addons.CustContentAddon
import app.addons.PlugflixAddon
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.leanback.app.RowsFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.widget.SboxDetailsView
import app.splash.CardClickHandler
import app.splash.ContentClickListener
import app.splash.ContentGridFocusRunnable
import app.splash.EventMenuClickListener
import app.splash.PopupDismissFocusListener
import app.splash.RowsFocusRunnable
import app.presenters.ContentCardPresenter
import com.synedor.leanback.cards.CardListRow
import app.vod.xtream.RecentContents
import app.vod.xtream.XtreamSeriesProvider
import app.vod.xtream.XtreamVodProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.synedor.leanback.cards.presenters.SboxPosterCardPresenter
import com.synedor.leanback.fragment.GridFragment
import app.channels.ContentsManager
import dispatch.RunnableDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import rows.CardListRowPresenter
import epg.DeferredRunnable
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.ArrayList
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * initialContents is the root node and must contain "name", which onCreateView reads with no
 * fallback; returnFocusView receives focus when the screen closes. The class handles BACK and
 * selection events for the nested fragments.
 */
class SubRowBrowseFragment(val initialContents: JSONObject, val returnFocusView: View?): Fragment(), View.OnKeyListener, OnItemViewSelectedListener {
    companion object {
        const val DEFAULT_INDEX: Int = 0
    }

    /**
     * Holds a platform android.app.Fragment, so it is added and replaced through
     * mainActivity.fragmentManager, while this screen itself goes through supportFragmentManager.
     */
    var contentsFragment: android.app.Fragment? = null
    lateinit var rootView: FrameLayout
    lateinit var detailLay: FrameLayout
    lateinit var detailView: SboxDetailsView
    lateinit var detailHeaderView: FrameLayout
    lateinit var headerView: FrameLayout
    lateinit var titleLabel: TextView
    /**
     * True only when initialContents["addon"] is a PlugflixAddon. It selects the detail-panel
     * layout and turns on detail updates as cards receive focus.
     */
    var addonMode = false

    /**
     * Navigation stack whose last entry is the level on screen; onKey pops it and pushHistory
     * pushes onto it, and both index size - 1, so it is expected to be non-empty while the screen
     * is shown.
     */
    var historys: ArrayList<JSONObject> = ArrayList()
    /**
     * Read once in onResume under the keys "layMgr", "parcelable" and "view", then replaced with
     * an empty object so the restore does not repeat.
     */
    var savedState: JSONObject = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Builds the root history entry; the title falls back from "label" to "title" to "name",
        // and a missing, null or unreadable key yields "". For example, {"title":"Movies"} with no
        // label gives "Movies".
        val history = JSONObject()
        history.put("contents", initialContents)

        var title = try { if (!initialContents.isNull("label")) initialContents.getString("label") else "" } catch (ex: Exception) { "" }
        if (title.isEmpty()) title = try { if (!initialContents.isNull("title")) initialContents.getString("title") else "" } catch (ex: Exception) { "" }
        if (title.isEmpty()) title = try { if (!initialContents.isNull("name")) initialContents.getString("name") else "" } catch (ex: Exception) { "" }
        history.put("title", title)
        historys.add(history)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.sub_row_fragment, container, false)

        rootView = view.findViewById(R.id.bgView)
        detailHeaderView = view.findViewById(R.id.subHeaderLayFrame)
        detailLay = view.findViewById(R.id.subDetailLay)
        detailView = view.findViewById(R.id.sub_row_detail_view)
        headerView = view.findViewById(R.id.subHeaderLay)
        titleLabel = view.findViewById(R.id.subTitleLbl)
        // getString throws when "name" is absent, so the root node must carry it.
        titleLabel.text = initialContents.getString("name")

        // A missing key or a value that is not a BaseAddon throws, and the catch turns either case
        // into false, so addon mode is off by default.
        addonMode = try{ (initialContents["addon"] as BaseAddon) is PlugflixAddon }catch (ignored: Exception){ false }
        if (addonMode){
            // Addon layout: black background, detail header and detail panel visible, plain title
            // header hidden.
            rootView.setBackgroundColor(Color.BLACK)
            detailHeaderView.visibility = View.VISIBLE
            detailLay.visibility = View.VISIBLE
            headerView.visibility = View.GONE
        }else{
            detailHeaderView.visibility = View.GONE
            detailLay.visibility = View.GONE
            headerView.visibility = View.VISIBLE

            // Plain layout: the background comes from the server style's "uibg" URL; an empty or
            // unreadable value uses the bundled background drawable.
            val serverConfig = ContentsManager.getInstance().getLastStyle()
            try {
                val bgUrl = try { if (!serverConfig.isNull("uibg")) serverConfig.getString("uibg") else "" } catch (ex: Exception) { "" }
                if (bgUrl.isEmpty()) rootView.setBackgroundResource(R.drawable.background)
                else{
                    // Loads the image at its original size and sets it from a main-thread
                    // coroutine. onLoadCleared is empty, so the drawable stays on the view.
                    Glide.with(this)
                            .load(bgUrl)
                            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .into(object : CustomTarget<Drawable>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                    val imgDrawable = resource
                                    CoroutineScope(Dispatchers.Main).launch {
                                        rootView.background = imgDrawable
                                    }
                                }

                                override fun onLoadCleared(placeholder: Drawable?) {

                                }
                            })
                }
            } catch (ignored: Exception){}
        }

        // Loads the top of the stack, which after onCreate is the root entry. If the view is
        // recreated, the same stack is kept and the latest level is shown again.
        val lastHistory = historys.get(historys.size - 1)
        loadContents(lastHistory)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Each restore step has its own try, so a missing or mistyped key skips only that step:
        // the scroll state first, then focus.
        try{ (savedState["layMgr"] as RecyclerView.LayoutManager).onRestoreInstanceState(savedState["parcelable"] as Parcelable) }catch (ignored: Exception){}
        try{ (savedState["view"] as View).requestFocus() }catch (ignored: Exception){}
        savedState = JSONObject()
    }

    override fun onStart() {
        super.onStart()
        // Keys reach this screen only between onStart and onStop, because it is added to and
        // removed from the activity's listener list here.
        SboxApplication.mainActivity!!.keyListeners.add(this)
    }

    override fun onStop() {
        SboxApplication.mainActivity!!.keyListeners.remove(this)
        super.onStop()

        // Clears any busy indicator that a load started by this screen may have left on.
        SboxApplication.mainActivity!!.setBusy(false)
    }

    override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        when(val fragment = contentsFragment){
            is ContentRowsFragment -> {
                if (!addonMode)
                    if (fragment.selectedPosition == 0) headerView.visibility = View.VISIBLE
                    else headerView.visibility = View.GONE
                val selRow = row as CardListRow
                val adapter = selRow.adapter as ArrayObjectAdapter
                val selIdx = adapter.indexOf(item)
                // Requests the next page of a row once selection comes within 10 cards of its end.
                // Example: 20 cards with index 11 selected gives 20 - 11 = 9 < 10, so the row
                // loads. Rows with fewer than 10 cards never page, and an item not found (index
                // -1) gives 21, which never triggers.
                if (adapter.size() >= 10 && adapter.size() - selIdx < 10)
                    fragment.loadRow(selRow, false)
            }
            is ContentGridFragment -> {
                val pageIdx = fragment.adapter2.size() / ContentGridFragment.columnCount
                val selIdx = fragment.viewHolder!!.gridView.selectedPosition / ContentGridFragment.columnCount
                if (!addonMode)
                    if (selIdx == 0) headerView.visibility = View.VISIBLE
                    else headerView.visibility = View.GONE
                if (pageIdx - selIdx < 3) fragment.loadNextPage(false)
            }
        }
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // BACK is consumed on key-down so that only key-up acts; all other keys return false and
        // pass through.
        if (event!!.action == KeyEvent.ACTION_DOWN){
            if (keyCode == KeyEvent.KEYCODE_BACK) return true
        } else if (event.action == KeyEvent.ACTION_UP){
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // At the last level, the screen clears the stack and removes the child fragment
                // from the platform manager. It then removes itself with a slide-out animation and
                // gives focus back to returnFocusView.
                if (historys.size <= 1) {
                    historys.clear()
                    contentsFragment?.let { SboxApplication.mainActivity!!.fragmentManager.beginTransaction().remove(it).commit() }
                    val transaction = SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction()
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                    transaction.remove(this)
                    transaction.commit()

                    returnFocusView?.requestFocus()
                    return true
                }

                // Otherwise the screen pops one level and shows that level's saved fragment again.
                // If the title cannot be read, the label keeps its old text.
                historys.removeAt(historys.size - 1)
                val newLast = historys.get(historys.size - 1)
                try {
                    val contents = newLast.getJSONObject("contents")
                    titleLabel.text = contents.getString("name")
                } catch (ignored: Exception) {}

                // Relies on pushHistory having stored "contentsFragment" on every entry below the
                // top; the stored "focusView" is not used here.
                contentsFragment = newLast["contentsFragment"] as android.app.Fragment
                SboxApplication.mainActivity!!.fragmentManager.beginTransaction().replace(R.id.subFragmentLay, contentsFragment!!).commit()

                return true
            }
        }
        return false
    }

    /**
     * Saves the current child fragment and focused view on the current top entry before pushing.
     * This lets BACK later bring back the exact fragment instance along with its loaded adapter.
     */
    fun pushHistory(contents: JSONObject){
        var lastHistory = historys.get(historys.size - 1)
        lastHistory.put("contentsFragment", contentsFragment)
        lastHistory.put("focusView", SboxApplication.mainActivity!!.currentFocus)

        val newHistory = JSONObject()
        // The stored title uses the same label/title/name fallback as onCreate, read from
        // initialContents.
        var title = try { if (!initialContents.isNull("label")) initialContents.getString("label") else "" } catch (ex: Exception) { "" }
        if (title.isEmpty()) title = try { if (!initialContents.isNull("title")) initialContents.getString("title") else "" } catch (ex: Exception) { "" }
        if (title.isEmpty()) title = try { if (!initialContents.isNull("name")) initialContents.getString("name") else "" } catch (ex: Exception) { "" }
        newHistory.put("title", title)
        newHistory.put("contents", contents)
        historys.add(newHistory)

        // The visible label shows the new node's "name". The plain header is shown again because
        // the new level opens at its first row.
        try{ titleLabel.text = contents.getString("name") }catch (ignored: Exception){}
        if (!addonMode)
            headerView.visibility = View.VISIBLE

        lastHistory = historys.get(historys.size - 1)
        loadContents(lastHistory)
    }

    /**
     * Ref holders let the launched job read and replace the contents and list values. Nodes whose
     * "addon" is a CustContentAddon run in the view lifecycle scope, which is cancelled when the
     * view is destroyed. All other nodes run in a new main-thread scope that is not tied to this
     * fragment.
     */
    fun loadContents(history: JSONObject){
        val contentsRef = Ref.ObjectRef<ArrayList<JSONObject>>()
        contentsRef.element = ArrayList()
        val contentRef = Ref.ObjectRef<JSONObject>()
        contentRef.element = history.getJSONObject("contents")
        val type = try { if (!contentRef.element.isNull("type")) contentRef.element.getString("type") else "" } catch (ex: Exception) { "" }
        val isContentsView = try{ contentRef.element.get("addon") is CustContentAddon }catch (ignored: Exception){ false }
        if (isContentsView){
            viewLifecycleOwner.lifecycleScope.launch { loadContentsViewJob(
                    contentRef,
                    contentsRef,
                    this@SubRowBrowseFragment,
                    history, this
            ) }

            return
        }

        CoroutineScope(Dispatchers.Main).launch { showContentsJob(
                contentRef,
                contentsRef,
                this@SubRowBrowseFragment,
                history
        ) }
    }

    /**
     * Builds a popup menu from data["urls"], using each entry's index as its item id so the click
     * listener can map an item back to its array entry. A bad entry is skipped alone. Icons arrive
     * later through Glide. If anything throws before show(), the outer catch ends the method and
     * no menu appears; an empty array shows nothing.
     */
    fun showUrlMenu(data: JSONObject, anchor: View) {
        val activity = SboxApplication.mainActivity!!
        val appThemeContext: Context = ContextThemeWrapper(activity, R.style.SboxPopupMenu)
        val popupMenu = PopupMenu(appThemeContext, anchor, Gravity.RIGHT, 0, R.style.SboxPopupMenu)
        try {
            val urls = data.getJSONArray("urls")
            if (urls != null && urls.length() != 0) {
                val menu = popupMenu.menu

                for (i in 0 until urls.length()) {
                    try {
                        val json = urls.getJSONObject(i)
                        val menuItem: MenuItem = menu.add(Menu.NONE, i, 0, json.getString("name"))
                        val icon = try{ if (!json.isNull("icon")) json.getString("icon") else "" }catch (ignored: Exception){ "" }
                        if (icon.isNotEmpty()){
                            val target = Glide.with(activity!!).asBitmap().load(icon)
                            target.into(SubRowMenuIconTarget(menuItem, this))
                        }
                    } catch (ignore: Exception) {
                    }
                }

                // Force the popup helper to show the menu item icons
                val fields: Array<Field> = popupMenu::class.java.declaredFields
                for (field in fields) {
                    // Looks up the PopupMenu field "mPopup" by name and calls its
                    // setForceShowIcon(true) through reflection, then stops after the first match.
                    if ("mPopup" != field.name) continue
                    field.isAccessible = true
                    val menuPopupHelper: Any = field.get(popupMenu)
                    val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
                    val setForceIcons: Method = classPopupHelper.getMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
                    setForceIcons.invoke(menuPopupHelper, true)
                    break
                }

                popupMenu.show()

                // Both listeners receive the anchor; PopupDismissFocusListener gets it together
                // with the mode value 1.
                popupMenu.setOnMenuItemClickListener(EventMenuClickListener(urls, data, anchor, this))
                popupMenu.setOnDismissListener(PopupDismissFocusListener(anchor, 1))
            }
        } catch (ignored: Exception){}
    }

    /**
     * Keeps the grid's left, right and bottom padding from the presenter, sets the top padding to
     * 20 pixels, and keeps a reference to the grid view.
     */
    class PaddedGridPresenter(zoomPosition: Int, scrollToSelection: Boolean): VerticalGridPresenter(zoomPosition, scrollToSelection){
        var gridView: VerticalGridView? = null

        override fun initializeGridViewHolder(vh: VerticalGridPresenter.ViewHolder) {
            super.initializeGridViewHolder(vh)

            gridView = vh.gridView
            val paddingBottom = gridView!!.paddingBottom
            val paddingRight = gridView!!.paddingRight
            val paddingLeft = gridView!!.paddingLeft
            gridView?.setPadding(paddingLeft, 20, paddingRight, paddingBottom)
        }
    }

    /**
     * Paged grid over the source described by list[0], which must exist because loadNextPage reads
     * it before any try. Cards go into adapter2, which is cached in the history entry under
     * "adapter" so a revisit shows them without reloading.
     */
    @SuppressLint("ValidFragment")
    class ContentGridFragment(val parents: SubRowBrowseFragment, val list: List<JSONObject>, val history: JSONObject): GridFragment(), View.OnKeyListener, ContentsManager.ChangeListener {
        companion object {
            /**
             * Shared by every instance. Each onCreate overwrites it from "gridMaxCol" (default 8),
             * and onItemSelected and onKey divide by it, so the latest created grid sets it for
             * all.
             */
            var columnCount = 8
        }

        var contents: JSONObject = JSONObject()
        var detailFragment: ContentsDetailFragment? = null
        var pendingContents: JSONObject = JSONObject()
        /**
         * Placeholder until onCreate swaps in the cached or new adapter.
         */
        var adapter2: ArrayObjectAdapter = ArrayObjectAdapter(ContentCardPresenter(SboxApplication.mainActivity!!, this))

        /**
         * Change callback from ContentsManager. For any node other than "*fav", it rebinds the
         * detail fragment's card. For "*fav", it reloads the favorites of the Xtream provider
         * selected by "xtKey" and "mType" (movie or series). Every failure is swallowed.
         */
        override fun onChanged() {
            try {
                val contentId = try { val key = contents; if (!contents.isNull("id")) key.getString("id") else "" } catch (ex: Exception) { "" }
                if (contentId != "*fav") {
                    SboxPosterCardPresenter.bindCard(SboxApplication.appContext, detailFragment!!.contents, detailFragment!!.contentView as BaseCardView)
                    return
                }

                val type = contents.getString("type").lowercase(Locale.getDefault())
                val keyId = try { val key = contents; if (!contents.isNull("xtKey")) key.getString("xtKey") else "" } catch (ex: Exception) { "" }
                val contentType = try { val key = contents; if (!contents.isNull("mType")) key.getString("mType") else "" } catch (ex: Exception) { "" }

                var lists = ArrayList<JSONObject>()
                try{
                    if (contentType.equals("movie", true)) lists = (ContentsManager.getInstance().clients[keyId] as XtreamVodProvider).favorites
                    else if (contentType.equals("series", true)) lists = (ContentsManager.getInstance().clients[keyId] as XtreamSeriesProvider).favorites
                } catch (ignored: Exception){}

                adapter2.clear()
                // An empty favorites list closes the whole screen: the stack is cleared, the
                // parent is removed, and the detail fragment's contentView is set to the
                // return-focus view.
                if (lists.size == 0){
                    parents.historys.clear()
                    val activity = SboxApplication.mainActivity!!
                    val transaction = activity.supportFragmentManager.beginTransaction()
                    transaction.remove(parents)
                    transaction.commit()

                    detailFragment!!.contentView = parents.returnFocusView

                    return
                }

                // The refilled grid takes focus so selection stays inside it.
                adapter2.addAll(0, lists)
                viewHolder!!.gridView.requestFocus()
            } catch (ignored: Exception){}
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // Reuses the cached adapter when the history entry has one; otherwise the new adapter
            // is stored there for later visits.
            if (history.has("contents")) contents = history.getJSONObject("contents")
            adapter2 = if (history.has("adapter")){
                (history["adapter"] as ArrayObjectAdapter)
            } else{
                val mAdapter = ArrayObjectAdapter(ContentCardPresenter(SboxApplication.mainActivity!!, this))
                history.put("adapter", mAdapter)
                mAdapter
            }

            val presenter = PaddedGridPresenter(2, false)
            // A missing or non-integer "gridMaxCol" falls back to 8 columns.
            columnCount = try{ contents.getInt("gridMaxCol") }catch (ignored: Exception){ 8 }
            presenter.numberOfColumns = columnCount
            presenter.shadowEnabled = false

            setPresenter(presenter)
            setAdapter(adapter2)

            onItemViewClickedListener = ContentClickListener(this)
            // The same click listener is set on the fragment and on the presenter.
            presenter?.onItemViewClickedListener = onItemViewClickedListener

            // The focus runnables run after onCreate returns: mode 1 at 100 ms when "selIndex" was
            // saved, and mode 0 at 200 ms.
            if (history.has("selIndex")) Handler().postDelayed(ContentGridFocusRunnable(this, 1), 100)

            if (adapter2.size() > 0) Handler().postDelayed(ContentGridFocusRunnable(this, 0), 200)
            else {
                // Only an empty adapter starts the first page load and registers for change
                // callbacks, so a grid restored from history does neither.
                loadNextPage(true)
                Handler().postDelayed(ContentGridFocusRunnable(this, 0), 200)

                ContentsManager.getInstance().addChangeListener(this)
            }
        }

        override fun onDestroyView() {
            ContentsManager.getInstance().removeChangeListener(this)

            super.onDestroyView()
        }

        /**
         * Picks the source from list[0]: an Xtream client when "xtKey" is set, URL paging when
         * "addon" is set, and the portal provider otherwise. checkSaved true means a first load
         * from the start. False means continuing from a stored "nextPos" or "nextUrl", and the
         * method returns quietly when that value is missing, which ends paging.
         */
        fun loadNextPage(checkSaved: Boolean) {
            val objRef = Ref.ObjectRef<JSONObject>()
            objRef.element = list[0]
            try {
                if (objRef.element.has("xtKey")) {
                    val nextPosRef = Ref.IntRef()
                    if (!checkSaved){
                        // Without "nextPos" there is no further page. On a first load the position
                        // stays 0.
                        try{ nextPosRef.element = objRef.element.getInt("nextPos") }catch (ex: Exception){ return }
                    }

                    try {
                        val xtKey = try { val obj = objRef.element; if (!obj.isNull("xtKey")) obj.getString("xtKey") else "" } catch (ex: Exception) { "" }
                        val client = ContentsManager.getInstance().clients[xtKey] as RecentContents
                        CoroutineScope(Dispatchers.Main).launch { loadContents(objRef, this@ContentGridFragment, checkSaved, nextPosRef, client) }
                    } catch (ignored: Exception) {
                        // If the client lookup or cast fails, "nextPos" is removed, so later
                        // continuation calls return at the getInt above.
                        objRef.element.remove("nextPos")
                    }
                } else if (objRef.element.has("addon")) {
                    val nextUrl = try { val addon = objRef.element; if (!addon.isNull("nextUrl")) addon.getString("nextUrl") else "" } catch (ex: Exception) { "" }
                    val nextUrlRef = Ref.ObjectRef<String>()
                    nextUrlRef.element = objRef.element.getString("url")
                    if (!checkSaved) {
                        if (nextUrl.isEmpty()) return
                        nextUrlRef.element = nextUrl
                    }else{
                        // On a first load, cards already cached under "list" are appended directly
                        // and the busy indicator is cleared; otherwise loading starts from "url"
                        // with the busy indicator on.
                        if (objRef.element.has("list")){
                            adapter2.addAll(adapter2.size(), objRef.element.get("list") as ArrayList<JSONObject>)
                            SboxApplication.mainActivity!!.setBusy(false)
                            return
                        }
                        SboxApplication.mainActivity!!.setBusy(true)
                    }

                    CoroutineScope(Dispatchers.Main).launch { loadAddonContents(objRef, this@ContentGridFragment, nextUrlRef) }
                } else {
                    // Only this branch uses the "isLoading" flag, which blocks overlapping page
                    // requests for the same source.
                    if (objRef.element.has("isLoading")) if (objRef.element.getBoolean("isLoading")) return
                    objRef.element.put("isLoading", true)
                    val nextPosRef = Ref.IntRef()
                    // Pages here start at 1 on a first load; a continuation with no "nextPos"
                    // clears the flag and stops.
                    nextPosRef.element = 1
                    if (!checkSaved) {
                        try{ nextPosRef.element = objRef.element.getInt("nextPos") }catch (ex: Exception){ objRef.element.put("isLoading", false); return }
                    }

                    val type = try { val obj = objRef.element; if (!obj.isNull("cType")) obj.getString("cType") else "" } catch (ex: Exception) { "" }
                    val typeRef = Ref.ObjectRef<String>()
                    typeRef.element = type
                    // The type comes from "cType" if present, otherwise from "type" in lowercase.
                    // The category defaults to "*" when it is missing or null.
                    if (type.isEmpty()) typeRef.element = objRef.element.getString("type").lowercase()

                    val listBuilder = ContentsManager.getInstance().portalProvider
                    val serverConfig = ContentsManager.getInstance().serverConfig
                    val clsfyId = try { val obj = objRef.element; if (!obj.isNull("category")) obj.getString("category") else "*" } catch (ex: Exception) { "*" }
                    val clsfyIdRef = Ref.ObjectRef<String>()
                    clsfyIdRef.element = clsfyId
                    CoroutineScope(Dispatchers.Main).launch { loadPluginContents(checkSaved, objRef, this@ContentGridFragment, listBuilder!!, serverConfig, typeRef, nextPosRef, clsfyIdRef) }
                }
            } catch (ex: Exception) {
                // Any failure resets the flag so a later selection can retry.
                objRef.element.put("isLoading", false)
            }
        }

        /**
         * Consumes D-pad presses that would leave the grid: UP in the first line, LEFT in the
         * first column, RIGHT on the last item. Both down and up events are handled. Example with
         * 8 columns: position 16 gives 16 % 8 == 0, so LEFT is consumed.
         */
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
            if (event!!.action == KeyEvent.ACTION_DOWN){
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP){
                    val selectedPosition = viewHolder!!.gridView.selectedPosition
                    if (selectedPosition < columnCount) return true
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
                    val selectedPosition = viewHolder!!.gridView.selectedPosition
                    if (selectedPosition % columnCount == 0) return true
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                    val selectedPosition = viewHolder!!.gridView.selectedPosition
                    val adapter = viewHolder!!.gridView.adapter
                    if (selectedPosition >= adapter!!.itemCount - 1) return true
                }
            } else if (event.action == KeyEvent.ACTION_UP){
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP){
                    val selectedPosition = viewHolder!!.gridView.selectedPosition
                    if (selectedPosition < columnCount) return true
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
                    val selectedPosition = viewHolder!!.gridView.selectedPosition
                    if (selectedPosition % columnCount == 0) return true
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                    val selectedPosition = viewHolder!!.gridView.selectedPosition
                    val adapter = viewHolder!!.gridView.adapter
                    if (selectedPosition >= adapter!!.itemCount - 1) return true
                }
            }

            return false
        }
    }

    @SuppressLint("ValidFragment")
    class ContentRowsFragment(val parents: SubRowBrowseFragment, val list: List<JSONObject>, val history: JSONObject): RowsFragment(), View.OnKeyListener {
        companion object {
            const val DEFAULT_INDEX = 0
        }

        /**
         * Column recorded on LEFT key-down and compared on key-up, so that only a LEFT already at
         * column 0 is consumed.
         */
        var selectedColumn = 0
        var contents: JSONObject = JSONObject()
        private var adapter: ArrayObjectAdapter = ArrayObjectAdapter(CardListRowPresenter())
        /**
         * An IO dispatcher view that runs at most 5 tasks at once.
         */
        val ioDispatcher = Dispatchers.IO.limitedParallelism(5)
        /**
         * Collects the row-loading jobs launched by loadRow.
         */
        val loadJobs = ArrayList<Job>()

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = super.onCreateView(inflater, container, savedInstanceState)
            if (history.has("contents")) contents = history.getJSONObject("contents")
            adapter = if (history.has("adapter")){
                (history["adapter"] as ArrayObjectAdapter)
            } else{
                val mAdapter = ArrayObjectAdapter(CardListRowPresenter())
                history.put("adapter", mAdapter)
                mAdapter
            }

            // Sets the adapter only when it differs from the current one, so a restored adapter is
            // not attached twice.
            if (getAdapter() != adapter) {
                setAdapter(adapter)
            }
            onItemViewClickedListener = CardClickHandler(this)

            // A saved "parcelable" entry schedules a deferred restore at 100 ms and refills the
            // detail panel from its "mediaInfo".
            if (history.has("parcelable")){
                val saved = history.getJSONObject("parcelable")
                Handler().postDelayed(DeferredRunnable(saved, 2), 100)

                try {
                    parents.detailView.setContents(saved.getJSONObject("mediaInfo"))
                } catch (ignored: Exception){}
            }

            if (adapter.size() > 0) Handler().postDelayed(RowsFocusRunnable(this, DEFAULT_INDEX), 200)
            else {
                if (parents.addonMode) {
                    // In addon mode, rows align on the alignment point at 100% of the item, the
                    // bottom edge.
                    verticalGridView.setItemAlignmentOffsetWithPadding(false)
                    verticalGridView.setItemAlignmentOffsetPercent(100.0F)
                }

                try {
                    // Addon nodes get their rows from SubRowAddonRowsLoader with the busy
                    // indicator on, and skip the row building below.
                    if (contents.has("addon")) {
                        val cardPresenter = ContentCardPresenter(SboxApplication.mainActivity!!, this)
                        SboxApplication.mainActivity!!.setBusy(true)
                        CoroutineScope(Dispatchers.Main).launch { SubRowAddonRowsLoader(this@ContentRowsFragment, cardPresenter).load(this) }

                        return view
                    }
                } catch (ignored: Exception) {}

                if (adapter.size() > 0) Handler().postDelayed(RunnableDispatcher(this), 200)
                else {
                    val cardPresenter = ContentCardPresenter(SboxApplication.mainActivity!!, this)
                    // Each list entry becomes a row whose header id is its index and whose label
                    // uses the label/title/name fallback. The entry itself is the row's contents,
                    // and loading is forced for a first page.
                    for (index in 0 until list.size) {
                        val json = list[index]
                        var label = try { if (!json.isNull("label")) json.getString("label") else "" } catch (ex: Exception) { "" }
                        if (label.isEmpty()) label = try { if (!json.isNull("title")) json.getString("title") else "" } catch (ex: Exception) { "" }
                        if (label.isEmpty()) label = try { if (!json.isNull("name")) json.getString("name") else "" } catch (ex: Exception) { "" }

                        val header = HeaderItem(index.toLong(), label)
                        val listRow = ArrayObjectAdapter(cardPresenter)
                        val newRow = CardListRow(header, listRow, json)
                        adapter.add(newRow)
                        loadRow(newRow, true)
                    }

                    Handler().postDelayed(RowsFocusRunnable(this, 1), 200)
                }
            }

            return view
        }

        /**
         * Consumes D-pad presses that would leave the rows: UP on row 0, DOWN on the last row,
         * LEFT on the first card. Cards are found by matching the view's tag inside the selected
         * row's adapter, so LEFT expects the key source to be a BaseCardView.
         */
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
            if (event!!.action == KeyEvent.ACTION_DOWN){
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP){
                    if (selectedPosition == 0) return true
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
                    if (selectedPosition == adapter.size() - 1) return true
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
                    val selectedKey = (v as BaseCardView).tag
                    val data = adapter.get(selectedPosition) as CardListRow
                    // Inside this block the local adapter, the row's cards, shadows the field that
                    // holds the rows.
                    val adapter = data.adapter as ArrayObjectAdapter
                    selectedColumn = adapter.indexOf(selectedKey)
                    if (selectedColumn == 0) return true
                }
            } else if (event.action == KeyEvent.ACTION_UP){
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP){
                    // In addon mode, each key-up on a card shows that card's JSON in the detail
                    // panel.
                    if ((v is BaseCardView) && parents.addonMode) {
                        val selectedKey = v.tag
                        val data = adapter.get(selectedPosition) as CardListRow
                        val adapter = data.adapter as ArrayObjectAdapter
                        val selectedPos = adapter.indexOf(selectedKey)
                        parents.detailView.setContents(adapter.get(selectedPos) as JSONObject)
                    }
                    if (selectedPosition == 0) return true
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
                    if ((v is BaseCardView) && parents.addonMode) {
                        val selectedKey = v.tag
                        val data = adapter.get(selectedPosition) as CardListRow
                        val adapter = data.adapter as ArrayObjectAdapter
                        val selectedPos = adapter.indexOf(selectedKey)
                        parents.detailView.setContents(adapter.get(selectedPos) as JSONObject)
                    }
                    if (selectedPosition == adapter.size() - 1) return true
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
                    val selectedKey = (v as BaseCardView).tag
                    val data = adapter.get(selectedPosition) as CardListRow
                    val adapter = data.adapter as ArrayObjectAdapter
                    val selectedPos = adapter.indexOf(selectedKey)
                    // Consumed only when the card was at column 0 on both key-down and key-up. A
                    // LEFT that moves from column 1 to 0 passes and updates the detail panel.
                    if ((selectedColumn == 0) && (selectedPos == 0)) return true

                    if (parents.addonMode) parents.detailView.setContents(adapter.get(selectedPos) as JSONObject)
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                    if ((v is BaseCardView) && parents.addonMode) {
                        val selectedKey = v.tag
                        val data = adapter.get(selectedPosition) as CardListRow
                        val adapter = data.adapter as ArrayObjectAdapter
                        val selectedPos = adapter.indexOf(selectedKey)
                        parents.detailView.setContents(adapter.get(selectedPos) as JSONObject)
                    }
                }
            }

            return false
        }

        /**
         * Loads cards into one row, and the per-row "isLoading" flag makes overlapping calls
         * return early; for example, a second selection while the first page is in flight does
         * nothing. Addon rows load from "url" when forced and otherwise continue from "nextUrl",
         * stopping when it is empty.
         */
        fun loadRow(row: CardListRow, forceLoad: Boolean) {
            val contentsRef = Ref.ObjectRef<JSONObject>()
            contentsRef.element = row.contents
            try {
                if (contentsRef.element!!.has("isLoading")) if (contentsRef.element.getBoolean("isLoading")) return
                contentsRef.element.put("isLoading", true)
                if (contentsRef.element.has("addon")) {
                    val nextUrl = try { val content = contentsRef.element; if (!content.isNull("nextUrl")) content.getString("nextUrl") else "" } catch (ex: Exception) { "" }
                    val nextUrlRef = Ref.ObjectRef<String>()
                    nextUrlRef.element = contentsRef.element.getString("url")
                    if (!forceLoad) {
                        if (nextUrl.isEmpty()) {
                            contentsRef.element.put("isLoading", false)
                            return
                        }
                        nextUrlRef.element = nextUrl
                    }

                    // The job is kept in loadJobs. This method leaves "isLoading" set for addon
                    // rows after launching.
                    val secondCoroutineJob: Job = CoroutineScope(Dispatchers.Main).launch { updateContentsJob(contentsRef, forceLoad, this@ContentRowsFragment, row, nextUrlRef, this) }
                    loadJobs.add(secondCoroutineJob)
                    return
                }
                // Other rows carry their cards in "list"; they are filled at once.
                if (forceLoad && contentsRef.element.has("list")) {
                    (row.adapter as ArrayObjectAdapter).addAll(0, contentsRef.element.get("list") as ArrayList<JSONObject>)
                }
                // Non-addon rows are filled synchronously, so the flag is cleared at once.
                contentsRef.element.put("isLoading", false)
            } catch (ex: Exception) {
                // Any failure clears the flag so the row can be loaded again later.
                contentsRef.element!!.put("isLoading", false)
            }
        }
    }
}
