/*
 * Shows the profile screen, which has two panels: a six-column grid of saved profiles ending with
 * an add card, and an input panel with a tab layout, a pager, and a code list opened by the
 * history button. The outer fragment owns these views and switches between the panels. Between
 * onStart and onStop it sits in the main activity's key listeners, so Back, D-pad left and Menu
 * reach its onKey. The nested code-entry fragment writes its EditText and history button into the
 * parent's fields. The QR fragment fetches a code on resume, polls through its view model, and
 * leaves drawing to showQr and showQrError.
 */
package app.sbox.leanback.trezorx.ui

import adapter.InputPagerAdapter
import app.channels2.ProfileCodeAdapter
import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.Html
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.VerticalGridPresenter
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target.SIZE_ORIGINAL
import com.bumptech.glide.request.transition.Transition
import com.github.alexzhirkevich.customqrgenerator.QrData
import com.github.alexzhirkevich.customqrgenerator.vector.QrCodeDrawable
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.synedor.leanback.fragment.GridFragment
import com.synedor.leanback.widget.CircleProgressBar
import app.channels.ContentsManager
import app.dialog.MessageDialogFragment
import app.splash.RemoveProfileCoroutine
import app.splash.ContentClickListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import app.presenters.ContentCardPresenter
import storage.PfxStreams
import app.resources.AppResources as ViewUtils
import handlers.JsonObjectsKt as SboxUtils
import java.util.ArrayList
import java.util.Date

/**
 * Returning true from onKey tells the main activity the key was handled here.
 */
class ProfileFragment: Fragment(), View.OnKeyListener  {

    /**
     * Target view for setBackgroundImage, which either loads the selected card's uibg image or
     * restores the default drawable.
     */
    lateinit var bgView: View
    /**
     * Container the grid fragment is placed into; showGridView and showInputView toggle its
     * visibility against inputView.
     */
    lateinit var gridView: ViewGroup
    lateinit var gridFragment: ContentGridFragment
    /**
     * The grid's presenter, adapter and listeners are set up in init, and its cards are filled in
     * onCreate. It keeps the outer fragment so that selecting a card can change that fragment's
     * background.
     */
    @SuppressLint("ValidFragment")
    class ContentGridFragment(val mFragment: ProfileFragment): GridFragment(), View.OnKeyListener {

        /**
         * Holds one JSONObject per card: a copy of each channelList entry, then the add card.
         */
        val rowAdapter : ArrayObjectAdapter

        init {
            // Reads SboxApplication.mainActivity with !!, so the grid can be constructed only
            // while the main activity is set.
            rowAdapter = ArrayObjectAdapter(ContentCardPresenter(SboxApplication.mainActivity!!, this))
            val gridPresenter = VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_LARGE, true)
            gridPresenter.numberOfColumns = COLUMN_NUMBER
            setPresenter(gridPresenter)
            setAdapter(rowAdapter)

            onItemViewSelectedListener =
                OnItemViewSelectedListener { _, item, _, _ ->
                    var bgImg = ""
                    // A missing style or a null uibg leaves bgImg empty, which setBackgroundImage
                    // maps to the default drawable. An item that is not a JSONObject fails the
                    // cast and leaves the background unchanged.
                    try {
                        val obj = item as JSONObject
                        try {
                            bgImg = if (!obj.getJSONObject("style").isNull("uibg")) obj.getJSONObject(
                                "style"
                            ).getString("uibg") else ""
                        } catch (ex: java.lang.Exception) {
                        }

                        mFragment.setBackgroundImage(bgImg)
                    } catch (ex: java.lang.Exception) {
                    }

                }

            // A profile card loads that profile (expired ones show expire_msg); the add card
            // opens code input.
            onItemViewClickedListener = ContentClickListener(this)
            // The click listener is also set on the presenter, when one exists, so card views
            // created by it get the same handler.
            presenter?.also {
                it.onItemViewClickedListener = onItemViewClickedListener
            }
        }

        /**
         * Builds the card list and picks the first selection. The selected card is the last
         * channel whose second_key equals the catalog's second_key. For example, with three
         * profiles where the second matches, position is 1 and the list is profile0, profile1,
         * profile2, add.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            var position = 0
            var contSecondKey = ""
            try {
                val obj = ContentsManager.getInstance().catalog
                 // If the catalog or its key cannot be read, contSecondKey stays empty, and
                 // position stays 0 unless a channel's key is also empty.
                 contSecondKey = obj["second_key"].toString()
            } catch (ex: java.lang.Exception) {
            }

            val list: MutableList<JSONObject> = ArrayList()
            for (i in 0 until ContentsManager.getInstance().channelList.size) {
                // Each entry is re-parsed from its string form, so the keys put on data below
                // change this copy and not channelList.
                val data = JSONObject(ContentsManager.getInstance().channelList[i].toString())
                val secondKey = data["second_key"].toString()
                if (contSecondKey == secondKey) {
                    position = i
                }
                data.put("fragmanet", mFragment)
                list.add(data)
            }

            // The add card has type profile and isAdd true and is always appended after every
            // profile, so its index equals channelList.size.
            val data  = JSONObject()
            data.put("type", "profile")
            data.put("isAdd", true)
            data.put("profile_name",SboxApplication.appContext.resources.getString(R.string.add_profile))
            data.put("fragmanet", mFragment)
            list.add(data)
            rowAdapter.addAll(0, list)

            try {
                // selectedPosition covers a grid whose view is created later. When a view holder
                // with an adapter already exists, the grid also scrolls there smoothly.
                selectedPosition = position
                viewHolder?.also {
                    if (it.gridView.adapter != null) {
                        it.gridView.setSelectedPositionSmooth(position)
                    }
                }
            } catch (ex: java.lang.Exception) {
            }

        }

        /**
         * Consumes D-pad presses that would move focus out of the grid, on both down and up
         * events. Up is consumed on the first row, Left on the first column, and Right on the last
         * card. With six columns, position 3 swallows Up (3 < 6) and position 6 swallows Left (6 %
         * 6 == 0).
         */
        override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
            if (event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_UP) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (viewHolder!!.gridView.selectedPosition < COLUMN_NUMBER) {
                            return true
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (viewHolder!!.gridView.selectedPosition % COLUMN_NUMBER == 0) {
                            return true
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (viewHolder!!.gridView.selectedPosition >= viewHolder!!.gridView.adapter!!.itemCount - 1) {
                            return true
                        }
                    }
                    else->{

                    }

                }
            }
            return false
        }

        companion object{
            /**
             * Used both for the presenter's column count and for the row and column edge tests in
             * onKey, so changing it changes both.
             */
            const val COLUMN_NUMBER = 6
            private const val defaultPosition2 = 0
        }

    }

    /**
     * Activation panel; while it is visible, Back is consumed on key down and returns to the grid
     * on key up.
     */
    lateinit var inputView: ViewGroup
    lateinit var inputTabLayout: TabLayout
    lateinit var inputViewPager: ViewPager2




    /**
     * Code list overlay, shown by the code-entry fragment's history button and hidden again by
     * Back.
     */
    lateinit var codeView: ViewGroup
    lateinit var codeList: VerticalGridView
    /**
     * codeEdit and historyButton are assigned only by InputCodeViewFragment.onCreateView. onKey
     * therefore guards historyButton with a catch that falls back to the first tab.
     */
    lateinit var   historyButton: Button
    lateinit var   codeEdit: EditText
    lateinit var keyHelpLabel: TextView
    /**
     * Binds views, sets up the pager and tabs, and attaches the grid fragment. It then shows the
     * input panel when there are no saved profiles, and the grid otherwise.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.profile_fragment, container, false)

        bgView = v.findViewById(R.id.bgView)

        gridView = v.findViewById(R.id.profileGridLay)
        keyHelpLabel = v.findViewById(R.id.profileKeyHelpLbl)
        inputView = v.findViewById(R.id.profileActiveView)
        inputTabLayout = v.findViewById(R.id.profileTab)
        inputViewPager = v.findViewById(R.id.profileViewPager)

        // The pager pages are managed by the main activity's support fragment manager with this
        // fragment's lifecycle, and the adapter receives this fragment.
        val pagerAdapter = InputPagerAdapter(SboxApplication.mainActivity!!.supportFragmentManager, lifecycle, this)
        inputViewPager.adapter = pagerAdapter

        // With FOCUS_AFTER_DESCENDANTS, pages inside the pager's RecyclerView are offered focus
        // before the RecyclerView itself. This is applied only if that child already exists at
        // this point.
        if (inputViewPager.childCount > 0) {
            val vf = inputViewPager.getChildAt(0)
            if (vf is RecyclerView) {
                vf.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            }
        }

        // The tab callback sets nothing, so the mediator only keeps the selected tab and the
        // current page in step.
        TabLayoutMediator(inputTabLayout, inputViewPager) { _, _ ->
        }.attach()

        inputTabLayout.setScrollPosition(inputViewPager.currentItem,0f,true)

        gridFragment = ContentGridFragment(this)
        // The grid is attached through the activity's platform fragmentManager, unlike the pager
        // and dialogs, which use the support manager.
        requireActivity().fragmentManager
            .beginTransaction()
            .replace(R.id.profileGridLay, gridFragment)
            .commit()

        if (ContentsManager.getInstance().channelList.size == 0) {
            showInputView()
        } else {
            showGridView()

            // The commit above is asynchronous, so focus is requested after 100 ms, when the
            // grid's view normally exists. A still-null view makes this a no-op.
            Handler().postDelayed({
                gridFragment.view?.requestFocus()
            }, 100)
        }

        codeView = v.findViewById(R.id.codeGroupView)
        codeList = v.findViewById(R.id.codeListView)


        // Limits the recycled code_gird_row views kept for the code list to the configured
        // integer.
        codeList.getRecycledViewPool().setMaxRecycledViews(
            R.layout.code_gird_row,
            resources.getInteger(R.integer.max_recycled_view_pool_epg_side_panel_row)
        )
        codeList.adapter = ProfileCodeAdapter(requireContext(),this)
        // With no-edge alignment and a percent of -1, which disables the percentage, the focused
        // code row stays at the fixed pixel offset.
        codeList.setWindowAlignment(BaseGridView.WINDOW_ALIGN_NO_EDGE)
        codeList.setWindowAlignmentOffset(resources.getDimensionPixelOffset(R.dimen.program_guide_side_panel_alignment_y))
        codeList.setWindowAlignmentOffsetPercent(-1f)


        return v
    }
    override fun onResume() {
        super.onResume()
        // Both onStart and onResume report buildScreenInfo, so the profile screen is recorded
        // again each time it becomes visible.
        ContentsManager.getInstance().setWatching(buildScreenInfo())
    }
    override fun onStart() {
        super.onStart()
        ContentsManager.getInstance().setWatching(buildScreenInfo())
        try {
            // The main fragment's view is hidden while this screen is shown; Back restores it
            // before this fragment is removed.
            SboxApplication.mainActivity!!.mainFragment!!.requireView().visibility = View.INVISIBLE
        } catch (ex: java.lang.Exception) {
        }
        // Registration here and removal in onStop limit key delivery to the time the fragment is
        // started.
        SboxApplication.mainActivity!!.keyListeners.add(this)
    }

    override fun onStop() {
        SboxApplication.mainActivity!!.keyListeners.remove(this)
        super.onStop()
    }

    /**
     * Back and D-pad left are consumed on key down whenever an overlay would handle them, and the
     * overlay acts on key up. One Back press therefore closes only the code list, or only the
     * input panel, before the screen itself can be left.
     */
    override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
        if ( event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    if (codeView.visibility == View.VISIBLE) {
                        return true
                    } else if (inputView.visibility == View.VISIBLE) {
                        return true
                    } else if (ContentsManager.getInstance().serverConfig.length() > 0) {
                        try {
                            SboxApplication.mainActivity!!.mainFragment!!.requireView().visibility = View.VISIBLE
                        } catch (ex: java.lang.Exception) {
                        }
                        // Removes this fragment with a slide-out animation, then tries to give
                        // focus to the step fragment's search view. A missing step fragment is
                        // ignored.
                        SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                            .remove(this)
                            .commit()
                        try {
                            SboxApplication.mainActivity!!.stepFragment!!.searchView.requestFocus()
                        } catch (exception:Exception)
                        {}
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_LEFT->{
                    if(codeView.visibility == View.VISIBLE) {
                        return true
                    }
                }
            }
        } else if (event.action == KeyEvent.ACTION_UP) {

            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    // Closing the code list returns focus to the history button. If that button
                    // was never bound, the lateinit access throws and focus goes to the first tab
                    // instead.
                    if (codeView.visibility == View.VISIBLE) {
                        codeView.visibility = View.GONE
                        try {
                            historyButton.requestFocus()
                        }catch (ex:Exception)
                        {
                            inputTabLayout[0].requestFocus()
                        }
                        return true
                    }else   if (inputView.visibility == View.VISIBLE) {
                        showGridView()
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_LEFT->{
                    if(codeView.visibility == View.VISIBLE) {
                        return true
                    }
                }

                // Menu while the key help label is visible offers to remove the selected profile.
                // That happens only when expire_date, in seconds, is not in the future, and a
                // missing expire_date counts as 0. If expire_date is an hour ahead of now,
                // expireDate * 1000 exceeds Date().time and the key is swallowed with no dialog.
                // On the add card, p equals channelList.size, so the lookup throws and the key is
                // not consumed.
                KeyEvent.KEYCODE_MENU->{
                    if(keyHelpLabel.visibility == View.VISIBLE) {
                        try {
                            val p = gridFragment.viewHolder!!.gridView.selectedPosition
                            val jSuto = ContentsManager.getInstance().channelList[p] as JSONObject

                            var expireDate = 0L
                            try {
                                expireDate = jSuto.getLong("expire_date")
                            } catch (ex: Exception) {
                            }
                            if (expireDate * 1000 > Date().time) {
                                return true
                            }


                            val ctx = SboxApplication.appContext

                            val dialog = MessageDialogFragment(ctx,
                                ctx.getString(ViewUtils.getAppNameResId()),
                                ctx.getString(R.string.msg_rm_profile),
                                ctx.getDrawable(ViewUtils.getAppIconResId())
                            ).apply { addButton(
                                R.string.yes,
                            ) { _, _ ->
                                // Yes passes the profile to unlockProfile (bmx.removeProfile); No
                                // only closes the dialog.
                                unlockProfile(jSuto)
                            }
                                addButton(
                                    R.string.no,
                                ) { _, _ ->

                                } }
                            SboxApplication.mainActivity?.let { it1 ->
                                dialog.showDialog(it1.supportFragmentManager)
                            }
                            return true
                        }catch (ex:Exception)
                        {

                        }
                    }
                }
        }
    }
    return false
    }

    /**
     * Runs RemoveProfileCoroutine on a new main-dispatcher scope, passing the launched coroutine's
     * scope to run.
     */
    private fun unlockProfile(jSuto: JSONObject) {
        CoroutineScope(Dispatchers.Main).launch { RemoveProfileCoroutine(jSuto, this@ProfileFragment).run(this) }
    }

    /**
     * Produces the screen descriptor: screen is profile, plus isBackground from the application's
     * initialized flag. If the application instance is null, the !! throws into the catch and only
     * screen is set.
     */
    fun buildScreenInfo(): JSONObject {
        val obj = SboxUtils.jsonOf("screen", "profile")
        try{
            obj.put("isBackground", SboxApplication.instance!!.initialized)
        } catch (ex:Exception){}

        return obj
    }

    /**
     * An empty src restores the default drawable. Otherwise Glide, tied to this fragment, loads
     * the image at original size into a custom target, and the result is applied on the main
     * dispatcher. onLoadCleared does nothing, so a cleared request leaves the current background
     * in place.
     */
    fun setBackgroundImage(src: String) {

        if (src.isEmpty()) {
            bgView.setBackgroundResource(R.drawable.background)
        } else {
            val listener = object: CustomTarget<Drawable>(SIZE_ORIGINAL, SIZE_ORIGINAL)
            {
                override fun onLoadCleared(placeholder: Drawable?) {

                }

                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    with(CoroutineScope(Dispatchers.Main)) {
                        launch{
                            bgView.background = resource
                        }
                    }
                }
            }
            Glide
                .with(this)
                .load(src)
                .override(SIZE_ORIGINAL, SIZE_ORIGINAL)
                .into(listener)
        }
    }

    /**
     * Shows the main fragment again and removes this one. onLoginClicked calls it after a
     * successful activation.
     */
    fun closeProfile() {
        SboxApplication.mainActivity!!.showMainFragment()
        SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction()
            .remove(
                this
            )
            .commit()
    }

    /**
     * Only swaps visibility; unlike showInputView it moves no focus and leaves keyHelpLabel as it
     * is.
     */
    fun showGridView() {
        inputView.visibility = View.GONE
        gridView.visibility = View.VISIBLE

    }




    /**
     * Each resume fetches a fresh code and shows a spinner until showQr or showQrError replaces
     * it. A successful fetch also starts pollQrCode through the view model.
     */
    class InputQrCodeViewFragment(val parent:ProfileFragment) : Fragment() {
        /**
         * Created directly as a field, so its polling is stopped through cancelPolling, which
         * updateData and onDestroyView call.
         */
        inner class QrPollViewModel : ViewModel() {
            /**
             * Milliseconds between polls; updateData overwrites it with polling_interval seconds ×
             * 1000.
             */
            var pollIntervalMs: Long = 2000
            var job: Job? = null
            fun cancelPolling(){
                job?.cancel()
            }
        }
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            // Starts in the loading state, with content hidden and the spinner shown; the retry
            // button reruns updateData.
            val v = inflater.inflate(R.layout.input_qrcode_view, container, false)
            rootView = v.findViewById(R.id.qrCodeRootView)
            busyBar = v.findViewById(R.id.qrCodeBusyProgressBar)
            msgLabel = v.findViewById(R.id.qrInputMagLbl)
            urlLabel = v.findViewById(R.id.inputUrllbl)
            codeLabel = v.findViewById(R.id.tempCodeLbl)
            timeLabel = v.findViewById(R.id.countDownTimeLbl)
            timeProgressBar = v.findViewById(R.id.watched_prog_bar)
            qrImage = v.findViewById(R.id.qrCodeImg)
            rootView.visibility = View.GONE
            busyBar.visibility = View.VISIBLE

            errRootView = v.findViewById(R.id.qrCodeErrView)

            val errText = v.findViewById<TextView>(R.id.errText)
            // Html.fromHtml with flags needs API 24 (N); older devices use HtmlCompat in legacy
            // mode.
            errText.text =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    Html.fromHtml(getString(R.string.err_msg_data_load_fail), Html.FROM_HTML_MODE_COMPACT)
                else
                    HtmlCompat.fromHtml(getString(R.string.err_msg_data_load_fail), HtmlCompat.FROM_HTML_MODE_LEGACY)


            v.findViewById<Button>(R.id.retryBtn).setOnClickListener {
                updateData()
            }
            return v
        }

        /**
         * Cancels the fetch, the pending UI update and the polling, stops the progress animation,
         * and resets the views to the loading state for the next onCreateView.
         */
        override fun onDestroyView() {
            super.onDestroyView()
            try {
                fetchJob?.cancel()
                updateJob?.cancel()
                pollViewModel.cancelPolling()
            }catch (ex:java.lang.Exception) {}
            timeProgressBar.cancelAnimation()
            rootView.visibility = View.GONE
            busyBar.visibility  =View.VISIBLE
            errRootView.visibility = View.GONE
        }

        override fun onResume() {
            super.onResume()
            updateData()
        }

        override fun onStart() {
            super.onStart()
        }

        /**
         * Runs on an IO scope. It first cancels any pending UI update and polling, then fetches
         * request_qr. An empty reply posts showQrError. Otherwise it reads acti_web, temp_code and
         * polling_interval, restarts polling and posts showQr. For example, polling_interval 5
         * gives pollIntervalMs 5000, and a missing one keeps 2 seconds.
         */
        fun updateData() {
            with(CoroutineScope(Dispatchers.IO)){
                fetchJob = launch{
                    try {
                        updateJob?.cancel()
                        pollViewModel.cancelPolling()
                        val obj: JSONObject = ContentsManager.getInstance().requestQrCode("request_qr")
                        // Stops here if fetchJob was cancelled while the request ran, for example
                        // by onDestroyView, so a late reply does not touch views.
                        ensureActive()
                        if (obj.length() == 0) {
                            // Launched as a child of the fetch coroutine on the main dispatcher,
                            // so cancelling fetchJob also cancels this UI step.
                            updateJob = launch(Dispatchers.Main) { showQrError(this@InputQrCodeViewFragment) }
                        } else {
                            var actWebAddr = ""
                            var tempCode = ""
                            try {
                                // A null or unreadable acti_web or temp_code becomes an empty
                                // string, which leaves that side of the QR text and labels empty.
                                if (obj.isNull("acti_web")) {
                                    actWebAddr = ""
                                } else {
                                    actWebAddr = obj.getString("acti_web")
                                }
                            } catch (ex: java.lang.Exception) {
                            }
                            try {
                                if (obj.isNull("temp_code") == true) {
                                    tempCode = ""
                                } else {
                                    tempCode = obj.getString("temp_code")
                                }
                            } catch (ex: java.lang.Exception) {
                            }
                            var polling_interval = 2L
                            try {
                                polling_interval = obj.getLong("polling_interval")
                            } catch (ex: java.lang.Exception) {
                            }
                            pollViewModel.pollIntervalMs = polling_interval * 1000

                            // The old poll job is cancelled before the new one is stored, so a
                            // refetch replaces the poller instead of adding one.
                            pollViewModel.job?.cancel()
                            pollViewModel.job = pollViewModel.viewModelScope.launch(Dispatchers.IO) {
                                pollQrCode(pollViewModel, this@InputQrCodeViewFragment)
                            }
                            // The QR payload is acti_web and temp_code joined by a slash, styled
                            // by buildQrVectorOptions.
                            val drawable = QrCodeDrawable(QrData.Url("$actWebAddr/$tempCode"), buildQrVectorOptions())
                            updateJob = launch(Dispatchers.Main) { showQr(this@InputQrCodeViewFragment, drawable, actWebAddr, tempCode) }
                        }
                    }catch (ex:java.lang.Exception) {
                    }
                }
            }

        }

        lateinit var rootView: ViewGroup
        lateinit var busyBar: ProgressBar
        lateinit var msgLabel: TextView
        lateinit var urlLabel: TextView
        lateinit var codeLabel: TextView
        lateinit var timeLabel: TextView
        lateinit var timeProgressBar: CircleProgressBar
        lateinit var qrImage: ImageView
        lateinit var errRootView: ViewGroup
        /**
         * Replaced by showQr on each new code after the previous one is cancelled.
         */
        var countDownTimer: CountDownTimer? = null
        var updateJob:  Job? = null
        var fetchJob: Job? = null
        /**
         * Set to 1800 by showQr and decremented once per tick by QrCountDownTimer to drive the
         * mm:ss label.
         */
        var remainingSeconds = 0
        val pollViewModel = QrPollViewModel()

        companion object{
            private const val defaultPosition = 0
        }
    }

    /**
     * Code-entry page. It shares its EditText and history button with the parent, shows the
     * history button only when unused codes exist, and submits the typed code through
     * activateRequest.
     */
    class InputCodeViewFragment(val parent:ProfileFragment) : Fragment() {
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            val v = inflater.inflate(R.layout.input_code_view, container, false)
            dsnLabel = v.findViewById(R.id.dsnLbl)
            codeEdit = v.findViewById(R.id.codeEdit)


            // The parent's codeEdit and historyButton are lateinit and set only here, so the
            // parent's Back handling depends on this page having created its view.
            parent.codeEdit = codeEdit
            clearButton = v.findViewById(R.id.clearBtn)
            historyButton = v.findViewById(R.id.historyBtn)
            parent.historyButton = historyButton
            okButton = v.findViewById(R.id.okBtn)
            // Counts codeMap entries whose code is not flagged true in extras. An entry without a
            // code is skipped, a missing flag counts as unused, and a missing codeMap forces 0.
            // For example, three entries with one flagged true give cnt 2, so the button is
            // visible.
            var cnt = 0
            try {
                val codeMap = ContentsManager.getInstance().appConfig.getJSONObject("codeMap")
                val keys = codeMap.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    try {
                        val obj = codeMap.getJSONObject(key)
                        val extras = ContentsManager.getInstance().extras
                        val code = obj.getString("code")
                        var used = false
                        try {
                            used = extras.getBoolean(code)
                        } catch (ex: java.lang.Exception) {
                        }
                        if (used == false) {
                            cnt++
                        }
                    } catch(ex:java.lang.Exception) {
                    }

                }
            } catch (ex: java.lang.Exception) {
                cnt = 0
            }

            historyButton.visibility = if(cnt == 0) View.GONE else View.VISIBLE

            try {
                // Shows the device serial; if it cannot be read, the label keeps its layout text.
                dsnLabel.text = PfxStreams.getDeviceSerial()

            } catch (ex: java.lang.Exception) {

            }


            clearButton.setOnClickListener {
                codeEdit.setText("")
            }

            historyButton.setOnClickListener {
                // Opens the code list overlay and focuses it; Back closes it again through the
                // parent's onKey.
                parent.codeView.visibility = View.VISIBLE
                parent.codeList.requestFocus()
            }




            val action = EditorInfo.IME_ACTION_DONE
            // The keyboard's Done action submits exactly like the OK button; other actions are
            // left to the default handling.
            codeEdit.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == action) {
                    onLoginClicked()
                    true
                } else {
                    false
                }
            }

            okButton.setOnClickListener {
                onLoginClicked()
            }


          return v
        }

        /**
         * An empty field shows the not-input dialog at once. Otherwise the busy indicator is
         * shown, activateRequest runs on IO, and the reply's result boolean decides the outcome. A
         * false or missing result shows the bad-code dialog, while true applies the new profile
         * and closes the screen.
         */
        fun onLoginClicked() {
            if (codeEdit.text != null && codeEdit.text.length != 0) {
                SboxApplication.mainActivity!!.setBusy(true);
                with(CoroutineScope(Dispatchers.Main)) {
                    launch {
                        val obj = async(Dispatchers.IO) { activateRequest(this@InputCodeViewFragment) }.await()
                        SboxApplication.mainActivity!!.setBusy(false);
                        var result = false
                        try {
                            result = obj.getBoolean("result")
                        } catch (ex : java.lang.Exception) {
                        }
                        if (result == false) {

                            val dialog = MessageDialogFragment(
                                requireActivity(),
                                ViewUtils.getAppNameResId(),
                                R.string.err_msg_active_code,
                                ViewUtils.getAppIconResId()
                            ).apply { addButton(
                                    R.string.ok,
                                ) { _, _ ->
                                } }
                            SboxApplication.mainActivity?.let { it1 ->
                                dialog.show(it1.supportFragmentManager, null)
                            }
                        } else {
                            val contentsManager = ContentsManager.getInstance()
                            // lastStyle is reset first, so a reply without style does not keep the
                            // earlier profile's style. Because second_key is read before style, a
                            // reply without second_key also leaves lastStyle empty.
                            contentsManager.appConfig.put("lastStyle", JSONObject())
                            var cs = ""
                            try {
                                cs = obj["second_key"].toString()
                                val style: JSONObject = obj.getJSONObject("style")
                                contentsManager.appConfig.put("lastStyle", style)
                            } catch (ex: java.lang.Exception) {
                            }
                            // Without second_key, lastProfileId keeps its previous value and
                            // saveConfig is skipped, so loadConnector reopens that earlier id.
                            if (cs.isNotEmpty()) {
                                contentsManager.appConfig.put("lastProfileId", cs)
                                contentsManager.saveConfig()
                            }
                            contentsManager.loadConnector(contentsManager.appConfig.optString("lastProfileId"))
                            parent.closeProfile()
                        }
                    }
                }
            } else {
                val dialog = MessageDialogFragment(
                    requireActivity(),
                    ViewUtils.getAppNameResId(),
                    R.string.err_msg_not_input_active_code,
                    ViewUtils.getAppIconResId()
                ).apply { addButton(
                        R.string.ok,
                    ) { _, _ ->

                    } }
                SboxApplication.mainActivity?.let { it1 ->
                    dialog.show(it1.supportFragmentManager, null)
                }

            }
        }

        lateinit var dsnLabel: TextView
        lateinit var codeEdit: EditText
        lateinit var clearButton: Button
        lateinit var historyButton: Button
        lateinit var okButton: Button

        companion object{
            private const val defaultPosition = 0
        }

    }

    /**
     * Hides the grid with INVISIBLE so its layout stays, hides the key help (which the Menu
     * shortcut requires), shows the input panel and focuses the first tab.
     */
    fun showInputView(info: JSONObject = JSONObject()) {
        gridView.visibility = View.INVISIBLE
        inputView.visibility = View.VISIBLE
        keyHelpLabel.visibility = View.INVISIBLE

        inputTabLayout[0].requestFocus()
    }

    companion object{
        private const val defaultPosition = 0
    }
}
