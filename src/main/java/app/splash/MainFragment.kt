/*
 * Hosts the main menu screen: a vertical list of menu rows built from the server's "mainMenus"
 * config plus profile, search and settings items above and below it, with the selected row's
 * content shown by a RowBrowseFragment in mainViewLay. onCreateView binds the views, loads the
 * background, QR and profile images, fills the list and opens the default row. Key events from the
 * list and side items go through onKey, which moves focus between them and collapses the menu via
 * hideContent when the user moves right into the content. A preference listener, active only
 * between onResume and onPause, rebuilds the menu when the add-on language changes.
 */
package app.splash

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Html
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.addons.PlugflixAddon
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.ui.RowBrowseFragment
import app.sbox.leanback.trezorx.widget.MainMenuItemView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import app.channels.ContentsManager
import epg.GuideItemClickListener
import handlers.JsonObjectsKt.jsonOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.sbox.leanback.trezorx.model.MainMenuListAdapter
import app.sbox.leanback.trezorx.ui.ProfileFragment
import storage.PfxStreams
import ui.toPx
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registered as the key listener of mainList and the three side items, so onKey decides focus
 * moves between them instead of the default focus search.
 */
class MainFragment : Fragment(), View.OnKeyListener {
    lateinit var bgView: View
    lateinit var mainBgView: View
    lateinit var topLay: View
    lateinit var bottomLay: View
    lateinit var logoImg: ImageView
    lateinit var arrowUpImg: ImageView
    lateinit var arrowDownImg: ImageView
    lateinit var expiryNotiLbl: TextView
    lateinit var profileView: MainMenuItemView
    lateinit var searchView: MainMenuItemView
    lateinit var settingsView: MainMenuItemView
    lateinit var mainMenuLay: LinearLayout
    lateinit var mainList: ListView
    lateinit var operatorNotiLbl: TextView
    lateinit var qrCodeUrlImg: ImageView
    lateinit var qrCodeView: View
    lateinit var qrCodeImg: ImageView
    lateinit var qrCodeMsg: TextView

    /**
     * The animation currently playing for showContent or hideContent; each call ends it and
     * replaces it with a fresh set.
     */
    var animatorSet = AnimatorSet()
    /**
     * True while the menu chrome is expanded; guards showContent and hideContent so repeated calls
     * do nothing.
     */
    var isShown = true
    /**
     * Collects "l" for each LEFT release; releasing RIGHT, UP or DOWN clears it, so only three
     * LEFT releases with none of those in between reach "lll".
     */
    var keySequence = ""
    /**
     * Set when UP is pressed on the first list row, so the matching UP release can move focus to
     * searchView.
     */
    var upFocusPending = false

    /**
     * Replaced on every showMenuRow call; onKey dereferences it, which relies on onCreateView
     * having called showMenuRow first.
     */
    var rowBrowseFragment: RowBrowseFragment? = null

    inner class PrefsListener: SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Only the add-on language key is handled; an empty value skips setLanguage but the menu
         * is still rebuilt and reset to the first row, and any exception is swallowed.
         */
        override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String) {
            try {
                if(key=="prefs_plugflix_lang") {
                    val lang = prefs.getString("prefs_plugflix_lang","")!!
                    if(lang.isNotEmpty()) {
                        PlugflixAddon.setLanguage(lang)
                    }
                    populateMainMenu()
                    showMenuRow(defaultIndex, true)
                }
            }catch (e:Exception) {

            }
        }
    }
    /**
     * Kept as a field so the same instance is registered in onResume and unregistered in onPause.
     */
    val prefsListener = PrefsListener()

    override fun onStart() {
        super.onStart()
        // Reports this screen to ContentsManager both on start and on resume, so returning from
        // another screen re-announces it.
        ContentsManager.getInstance().setWatching(buildScreenInfo())
    }

    override fun onResume() {
        super.onResume()
        ContentsManager.getInstance().setWatching(buildScreenInfo())
        val pref = PreferenceManager.getDefaultSharedPreferences(SboxApplication.appContext)
        // Registration lasts only while resumed; onPause removes it, so language changes made from
        // another screen are not seen until this listener is registered again.
        pref.registerOnSharedPreferenceChangeListener(prefsListener)
    }

    override fun onPause() {
        super.onPause()
        val pref = PreferenceManager.getDefaultSharedPreferences(SboxApplication.appContext)
        pref.unregisterOnSharedPreferenceChangeListener(prefsListener)
    }

    /**
     * Builds the status object passed to ContentsManager.setWatching, e.g. "screen":"main" plus
     * "currMenu" holding the selected row's "title". Each optional key sits in its own try, so
     * with no selection (the cast of a null item throws) "currMenu" is simply left out while
     * "isBackground" can still be added.
     */
    fun buildScreenInfo(): JSONObject {
        val info = jsonOf("screen","main")
        try {
            val item = mainList.selectedItem as JSONObject
            info.put("currMenu", item.getString("title"))
        }catch (e:Exception) {}
        try {
            info.put("isBackground", SboxApplication.instance!!.initialized)
        }catch (e:Exception) {}
        return info
    }

    override fun onKey(view: View?, keyCode: Int, keyEvent: KeyEvent?): Boolean {
        // Moves that need custom handling are consumed on ACTION_DOWN and carried out on
        // ACTION_UP, so a single press both blocks the default focus move and then applies the
        // intended one.
        if(keyEvent!!.action==KeyEvent.ACTION_DOWN) {
            when(keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if(view==mainList) {
                        // On the first row the press is swallowed; the focus jump to searchView
                        // waits for the release and only happens if this flag was set.
                        if(mainList.selectedItemPosition==0) {
                            upFocusPending = true
                            return true
                        }
                        else {
                            upFocusPending = false
                        }
                    }
                    else if(view==profileView) {
                        // UP on the profile item is swallowed because nothing sits above it.
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if(view==mainList) {
                        // From the last row, DOWN goes straight to settingsView, e.g. with 5 rows
                        // position 4 hands focus to settings.
                        if(mainList.selectedItemPosition==mainList.count-1) {
                            settingsView.requestFocus()
                            return true
                        }
                    }
                    else if(view==searchView) {
                        // DOWN on search and profile is swallowed here and handled on release,
                        // where profile goes to search and search goes to the list.
                        return true
                    }
                    else if(view==profileView) {
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // With no content in the current row there is nothing to move into, so RIGHT
                    // is consumed and the menu stays expanded.
                    if(!rowBrowseFragment!!.hasContent()) {
                        return true
                    }
                    // Collapses the menu before moving focus so the content area takes the space
                    // freed by the narrowed menu.
                    hideContent()

                    try {
                        val fragment = rowBrowseFragment!!.currentFragment
                        // Only the two known content fragment types expose a focusable grid; any
                        // other fragment yields null and focus stays where it is, and any failure
                        // is ignored.
                        val view = if(fragment is RowBrowseFragment.ContentRowsFragment) {
                            (fragment as RowBrowseFragment.ContentRowsFragment).verticalGridView
                        }
                        else if(fragment is RowBrowseFragment.ContentGridFragment) {
                            (fragment as RowBrowseFragment.ContentGridFragment).viewHolder!!.gridView
                        }
                        else {
                            null
                        }
                        view?.requestFocus()
                    }catch (e:Exception) {}
                    // RIGHT is always consumed here, whether or not a grid received focus.
                    return true
                }
            }
        }
        else if(keyEvent.action==KeyEvent.ACTION_UP) {
            when(keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    keySequence = ""
                    if(!rowBrowseFragment!!.hasContent()) {
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Three left presses in a row toggle the adult menu entries
                    keySequence += "l"
                    if(keySequence=="lll") {
                        keySequence = ""
                        // Flipping isLoaded changes which rows populateMainMenu keeps, because it
                        // skips rows marked isAdult while isLoaded is false.
                        ContentsManager.getInstance().isLoaded = !ContentsManager.getInstance().isLoaded
                        populateMainMenu()

                        // The rebuilt adapter starts at row 0, so focus returns to the list and
                        // the first row's content is reloaded.
                        mainList.requestFocus()
                        showMenuRow(defaultIndex,true)
                    }
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    keySequence = ""
                    // Vertical order is profile, search, list, settings; UP released on settings
                    // returns to the list.
                    if(view==settingsView) {
                        mainList.requestFocus()
                        return true
                    }
                    else if(view==mainList) {
                        // Requires the earlier press on row 0, so an UP release that arrives after
                        // the list scrolled up to row 0 from row 1 does not also jump to search.
                        if(mainList.selectedItemPosition==0 && upFocusPending) {
                            searchView.requestFocus()
                            return true
                        }
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    keySequence = ""
                    if(view==profileView) {
                        searchView.requestFocus()
                        return true
                    }
                    else if(view==searchView) {
                        mainList.requestFocus()
                        return true
                    }
                    else if(view==settingsView) {
                        // DOWN on settings is consumed because it is the bottom item.
                        return true
                    }
                }
            }
        }
        // Any unhandled key falls through to the view's default handling.
        return false
    }

    /**
     * Rebuilds the list adapter from the server config, dropping rows with isAdult true unless
     * ContentsManager.isLoaded is true. A row with no readable isAdult counts as non-adult. If
     * reading or casting "mainMenus" fails, the rows gathered so far are kept, so a missing config
     * gives an empty menu rather than an error.
     */
    fun populateMainMenu() {
        val contents = ContentsManager.getInstance()
        val data = JSONObject()
        val list = JSONArray()
        try {
            for(item in contents.serverConfig.get("mainMenus") as ArrayList<JSONObject>) {
                var isAdult = false
                try {
                    isAdult = item.getBoolean("isAdult")
                }catch (e:Exception) {}
                if(isAdult && !contents.isLoaded) {
                    continue
                }
                list.put(item)
            }
        }catch (e:Exception) {}
        data.put("list", list)
        // A new adapter always starts with index 0, whatever row was selected before.
        data.put("index", 0)
        if(data.has("list")) {
            val adapter = MainMenuListAdapter(SboxApplication.appContext, data)
            mainList.adapter = adapter
        }
    }

    /**
     * Marks index as the active row in the adapter, then loads that row's content into
     * mainViewLay. The row is taken from the list's current selection when there is one, otherwise
     * from adapter position index; if index is past the end (e.g. index 0 on an empty menu) it
     * returns before touching the content, leaving the previous RowBrowseFragment in place.
     */
    fun showMenuRow(index:Int, reset:Boolean) {
        if(!reset) {
            try {
                val adapter = mainList.adapter as MainMenuListAdapter
                adapter.data.getInt("index")
            }catch (e:Exception) {}
        }
        val adapter = mainList.adapter as MainMenuListAdapter
        adapter.data.put("index", index)
        val adapter2 = mainList.adapter as MainMenuListAdapter
        // Redraws the rows so the new "index" value is reflected in how they are drawn.
        adapter2.notifyDataSetChanged()

        var item = JSONObject()
        try {
            item = mainList.selectedItem as JSONObject
        }
        catch (e:Exception){
            val adapter1 = mainList.adapter as MainMenuListAdapter
            if(index >= adapter1.count) return
            item = adapter1.getItem(index) as JSONObject
        }
        // The row object itself is handed to RowBrowseFragment, so its isLoading flag is cleared
        // first.
        item.put("isLoading",false)
        // Reported before the fragment swap so the status reflects the row being opened.
        ContentsManager.getInstance().setWatching(buildScreenInfo())
        rowBrowseFragment = RowBrowseFragment(item)
        // Uses the activity's fragment manager because mainViewLay is referenced by id through
        // that manager rather than this fragment's child manager.
        SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction()
            .replace(R.id.mainViewLay, rowBrowseFragment!!)
            .commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.main_fragment, container, false)
        // A freshly created view starts expanded, matching the layout's initial state.
        isShown = true

        mainBgView = view.findViewById(R.id.mainBgImg)
        bgView = view.findViewById(R.id.mainViewLay)
        val contents = ContentsManager.getInstance()
        var bgUrl = ""
        // Style images come from the last style known to ContentsManager; a null or missing "uibg"
        // falls back to the bundled background drawable.
        var images: JSONObject = contents.getLastStyle()
        try {
            bgUrl = try {
                if(!images.isNull("uibg"))
                    images.getString("uibg")
                else
                    ""
            }catch (e:Exception) {""}
            if(bgUrl.isEmpty()) {
                bgView.setBackgroundResource(R.drawable.background)
            }
            else {
                val futureTarget = Glide.with(this)
                    .load(bgUrl)
                    .override(Target.SIZE_ORIGINAL,Target.SIZE_ORIGINAL)
                // A CustomTarget is used because the image is set as a view background rather than
                // into an ImageView; the result is posted to the main dispatcher before touching
                // the view.
                futureTarget.into(object: CustomTarget<Drawable>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL){
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        CoroutineScope(Dispatchers.Main).launch {
                            bgView.background = resource
                        }
                    }
                })
            }
        }catch (e: Exception) {
        }

        topLay = view.findViewById(R.id.mainTopLay)
        bottomLay = view.findViewById(R.id.mainBottomLay)
        logoImg = view.findViewById(R.id.mainLogoImg)
        arrowUpImg = view.findViewById(R.id.arrrowUpImg)
        arrowDownImg = view.findViewById(R.id.arrrowDownImg)
        expiryNotiLbl = view.findViewById(R.id.expiryNotiLbl)
        profileView = view.findViewById(R.id.mainProfileView)
        searchView = view.findViewById(R.id.mainSearchView)
        settingsView = view.findViewById(R.id.mainSettingsView)
        mainMenuLay = view.findViewById(R.id.mainMenuLay)
        operatorNotiLbl = view.findViewById(R.id.operatorNotiLbl)
        qrCodeUrlImg = view.findViewById(R.id.qrCodeUrlImg)
        qrCodeView = view.findViewById(R.id.qrCodeView)
        qrCodeImg = view.findViewById(R.id.qrCodeImg)
        qrCodeMsg = view.findViewById(R.id.qrCodeMsg)

        // Both QR views start hidden and are revealed only by the branch below.
        qrCodeUrlImg.visibility = View.GONE
        qrCodeView.visibility = View.INVISIBLE

        updateOperatorNotice()

        try {
            val contents = ContentsManager.getInstance()
            // A ready-made QR image URL takes priority; only without it is a code generated from
            // qrData.
            if(contents.qrImageUrl.isNotEmpty()) {
                qrCodeView.visibility = View.INVISIBLE
                try {
                    Glide.with(SboxApplication.appContext).load(contents.qrImageUrl).into(qrCodeUrlImg)
                }catch (e: Exception) {
                }
                qrCodeUrlImg.visibility = View.VISIBLE
            } else {
                qrCodeUrlImg.visibility = View.GONE
                if (contents.qrData.isEmpty()) {
                    qrCodeView.visibility = View.INVISIBLE
                } else {
                    // The QR code is produced off the main thread by updateQrcode, and the view is
                    // shown only after it returns, on the main dispatcher.
                    CoroutineScope(Dispatchers.IO).launch {
                        updateQrcode(this, this@MainFragment)
                        withContext(Dispatchers.Main) {
                            qrCodeView.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }catch (e: Exception) {
        }

        try {
            val contents = ContentsManager.getInstance()
            // A missing "profile_name" jumps to the catch, which clears the title and skips
            // loading the logo.
            val name = contents.catalog.getString("profile_name")
            profileView.titleLbl.text = name
            bgUrl = try {
                if(!images.isNull("logo"))
                    images.getString("logo")
                else
                    ""
            }catch (e:Exception) {""}
            if(bgUrl.isEmpty()) {
                profileView.iconImg.setImageResource(R.drawable.ic_baseline_person_w)
            }
            else {
                try {
                    Glide.with(requireContext())
                        .load(bgUrl)
                        .error(R.drawable.ic_baseline_person_w)
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                                return false
                            }

                            // Returning true tells Glide the listener handled the result, so the
                            // drawable is applied here as the icon's background on the main
                            // dispatcher instead of by Glide itself.
                            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                CoroutineScope(Dispatchers.Main).launch {
                                    profileView.iconImg.background = resource
                                }
                                return true
                            }
                        })
                        .into(profileView.iconImg)
                }catch (e: Exception) {
                }
            }
        }catch (e: Exception) {
            profileView.titleLbl.text = ""
        }

        // Each side item gets its icon and title here; search and settings take their titles from
        // string resources.
        profileView.iconImg.setImageResource(R.drawable.ic_baseline_person_w)
        profileView.setChangedFocus(false)
        searchView.titleLbl.setText(R.string.search)
        searchView.iconImg.setImageResource(R.drawable.ic_baseline_search_w)
        searchView.setChangedFocus(false)
        settingsView.titleLbl.setText(R.string.settings)
        settingsView.iconImg.setImageResource(R.drawable.ic_baseline_settings_w)
        settingsView.setChangedFocus(false)

        mainList = view.findViewById(R.id.mainMenuList)
        mainList.setItemsCanFocus(true)
        mainList.setOnKeyListener(this)
        profileView.setOnKeyListener(this)
        searchView.setOnKeyListener(this)
        settingsView.setOnKeyListener(this)

        // Profile, settings and the list share one focus listener class told apart by the indexes
        // 0, 1 and 2, while search uses a separate handler.
        profileView.setOnFocusChangeListener(FocusChangeListener(this, 0))
        searchView.setOnFocusChangeListener(FocusChangeHandler(this))
        settingsView.setOnFocusChangeListener(FocusChangeListener(this, 1))
        logoImg.visibility = View.GONE

        profileView.setOnClickListener { view ->
            view.clearFocus()
            view.post {
                val fragment = ProfileFragment()
                SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction()
                    .add(R.id.main_frame, fragment, "ProfileFragment").commit()
            }
        }
        searchView.setOnClickListener(GuideItemClickListener.SEARCH_CLICK)
        settingsView.setOnClickListener(DispatchClickListener(this))

        // Populated after all listeners are attached, so the list already has its adapter before
        // the selection listener and the first showMenuRow run.
        populateMainMenu()

        mainList.onFocusChangeListener = FocusChangeListener(this, 2)
        mainList.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(view: AdapterView<*>?, view1: View?, position: Int, id: Long) {
                try {
                    val adapter = mainList.adapter as MainMenuListAdapter
                    // Redraws rows on each selection change so the highlighted row follows the
                    // selection.
                    adapter.notifyDataSetChanged()

                    // Scroll arrows appear only with more than 7 rows. With 10 rows, position 0
                    // hides the up arrow and position 9 hides the down arrow, each leaving the
                    // other arrow unchanged, while positions 1 to 8 show both.
                    if (mainList.adapter.count > 7) {
                        if (position == 0) {
                            arrowUpImg.visibility = View.INVISIBLE
                        } else if (position == adapter.count - 1) {
                            arrowDownImg.visibility = View.INVISIBLE
                        } else {
                            arrowUpImg.visibility = View.VISIBLE
                            arrowDownImg.visibility = View.VISIBLE
                        }
                    }
                    else {
                        arrowUpImg.visibility = View.INVISIBLE
                        arrowDownImg.visibility = View.INVISIBLE
                    }
                }catch (e: Exception) {}
            }

            override fun onNothingSelected(view: AdapterView<*>?) {
                try {
                    val adapter = mainList.adapter as MainMenuListAdapter
                    adapter.notifyDataSetChanged()
                }catch (e: Exception) {}
            }

        }
        // Item clicks and selection are handled separately: selection only redraws rows and
        // arrows, and row content is loaded by showMenuRow.
        mainList.onItemClickListener = SearchItemClickListener(this)
        mainList.requestFocus()

        // Opens the first row's content as soon as the view is built.
        showMenuRow(defaultIndex, true)
        updateExpiryNotice()
        return view
    }

    fun updateOperatorNotice() {
        try {
            val contents = ContentsManager.getInstance()
            // The notice is rendered as HTML; if it cannot be read the label keeps its previous
            // text.
            operatorNotiLbl.text = Html.fromHtml(contents.operatorNotice)
        }catch(e:Exception) {}
    }

    /**
     * Shows the warning only when expiry falls within the next 7 days or has already passed.
     * "expire_date" is in seconds and becomes milliseconds here; a missing or zero value hides the
     * label. E.g. an expiry 10 days ahead is later than now plus 7 days and stays hidden, while
     * one 3 days ahead, or one already past, is shown.
     */
    fun updateExpiryNotice() {
        var expiry:Long = 0
        try {
            val contents = ContentsManager.getInstance()
            expiry = contents.catalog.getLong("expire_date")*1000L
        }catch (e: Exception) {}
        if(expiry==0L) {
            expiryNotiLbl.visibility = View.GONE
            return
        }
        val date = Calendar.getInstance()
        date.time = Date()
        date.add(Calendar.DAY_OF_MONTH, 7)
        val time = date.time.time
        if(time < expiry) {
            expiryNotiLbl.visibility = View.GONE
            return
        }
        expiryNotiLbl.visibility = View.VISIBLE
        var format: SimpleDateFormat
        format = SimpleDateFormat("MMM dd, yyyy HH:mm")
        // The formatted expiry date and the text from PfxStreams.expiryNoticeInfo are wrapped in
        // colored font tags and inserted into msg_expiry_date_noti, and the result is parsed as
        // HTML.
        var exp = "<font color=\"#ff0000\">${format.format(expiry)}</font>"
        var cur = "<font color=\"#FFAB00\">${PfxStreams.expiryNoticeInfo()}</font>"
        expiryNotiLbl.text = Html.fromHtml(String.format(SboxApplication.appContext.getString(R.string.msg_expiry_date_noti),exp,cur))
    }

    /**
     * Expands the menu chrome with a 400 ms animation from 0 to 1. Ending the previous animatorSet
     * first runs that animation's end listener, so a hide in progress finishes its collapse before
     * the expand begins.
     */
    fun showContent() {
        if(isShown)
            return
        isShown = true

        animatorSet.end()
        mainBgView.visibility = View.VISIBLE
        operatorNotiLbl.visibility = View.VISIBLE
        val contents = ContentsManager.getInstance()
        // The QR visibility here and in both end listeners follows the same rule as onCreateView:
        // the image URL wins, else qrCodeView is visible only when qrData is non-empty.
        if(contents.qrImageUrl.isNotEmpty()) {
            qrCodeUrlImg.visibility = View.VISIBLE
            qrCodeView.visibility = View.INVISIBLE
        }
        else {
            qrCodeUrlImg.visibility = View.GONE
            if (contents.qrData.isEmpty()) {
                qrCodeView.visibility = View.INVISIBLE
            }
            else {
                qrCodeView.visibility = View.VISIBLE
            }
        }
        updateExpiryNotice()

        var anim: ValueAnimator
        anim = ValueAnimator.ofFloat(0f, 1f).setDuration(400)
        val dp = 54.5f
        val pf = 500f
        val px = toPx(dp, SboxApplication.appContext)
        // MainMenuAnimListener receives the pixel size of 54.5, 500 minus that size, and 1;
        // hideContent passes 0 as the last value.
        anim.addUpdateListener(MainMenuAnimListener(this, px, pf-px,1))
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator, isReverse: Boolean) {
                topLay.visibility = View.VISIBLE
                bottomLay.visibility = View.VISIBLE

                // These views start fully transparent when the expand begins.
                mainBgView.alpha = 0f
                expiryNotiLbl.alpha = 0f
                operatorNotiLbl.alpha = 0f
                qrCodeUrlImg.alpha = 0f
                qrCodeView.alpha = 0f
            }
            override fun onAnimationEnd(animation: Animator) {
                val width = SboxApplication.appContext.resources.displayMetrics.widthPixels
                // After expanding, the menu layout takes the full display width.
                mainMenuLay.layoutParams.width = width
                mainMenuLay.requestLayout()
                topLay.visibility = View.VISIBLE
                bottomLay.visibility = View.VISIBLE

                operatorNotiLbl.visibility = View.VISIBLE
                val contents = ContentsManager.getInstance()
                if(contents.qrImageUrl.isNotEmpty()) {
                    qrCodeUrlImg.visibility = View.VISIBLE
                    qrCodeView.visibility = View.INVISIBLE
                }
                else {
                    qrCodeUrlImg.visibility = View.GONE
                    if (contents.qrData.isEmpty()) {
                        qrCodeView.visibility = View.INVISIBLE
                    }
                    else {
                        qrCodeView.visibility = View.VISIBLE
                    }
                }
            }
        })
        animatorSet = AnimatorSet()
        animatorSet.interpolator = AccelerateInterpolator()
        animatorSet.play(anim)
        animatorSet.start()
    }
    /**
     * Collapses the menu chrome with a 300 ms animation from 1 to 0, ending any running animation
     * first so its end state is applied before this one starts.
     */
    fun hideContent() {
        if(!isShown)
            return
        isShown = false

        animatorSet.end()
        var anim = ValueAnimator.ofFloat(1f, 0f).setDuration(300)
        val dp = 54.5f
        val pf = 500f
        val px = toPx(dp, SboxApplication.appContext)
        anim.addUpdateListener(MainMenuAnimListener(this, px, pf-px, 0))
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator, isReverse: Boolean) {
                topLay.visibility = View.VISIBLE
                bottomLay.visibility = View.VISIBLE
            }
            override fun onAnimationEnd(animation: Animator) {
                topLay.visibility = View.INVISIBLE
                bottomLay.visibility = View.INVISIBLE

                // Once collapsed, the background, expiry and operator labels are hidden and the QR
                // views are made transparent, while their visibility is still recomputed so
                // showContent starts from a consistent state.
                mainBgView.alpha = 0f
                mainBgView.visibility = View.INVISIBLE
                expiryNotiLbl.visibility = View.GONE
                operatorNotiLbl.visibility = View.GONE
                qrCodeUrlImg.alpha = 0f
                qrCodeView.alpha = 0f

                val contents = ContentsManager.getInstance()
                if(contents.qrImageUrl.isNotEmpty()) {
                    qrCodeUrlImg.visibility = View.VISIBLE
                    qrCodeView.visibility = View.INVISIBLE
                }
                else {
                    qrCodeUrlImg.visibility = View.GONE
                    if (contents.qrData.isEmpty()) {
                        qrCodeView.visibility = View.INVISIBLE
                    }
                    else {
                        qrCodeView.visibility = View.VISIBLE
                    }
                }
                // The collapsed menu keeps the narrow width toPx gives for 54.5, the same size
                // passed to MainMenuAnimListener.
                val width = toPx(dp, SboxApplication.appContext)
                mainMenuLay.layoutParams.width = width.toInt()
                mainMenuLay.requestLayout()
            }
        })
        animatorSet = AnimatorSet()
        animatorSet.interpolator = AccelerateInterpolator()
        animatorSet.play(anim)
        animatorSet.start()
    }

    companion object {
        /**
         * Row opened when the view is built, after a language change and after the "lll" toggle.
         */
        const val defaultIndex = 0
    }
}
