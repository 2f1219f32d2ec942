/*
 * Shows a channel's catch-up archive: an outer fragment paints the background and channel header,
 * then hosts a nested rows fragment that lists archived programmes day by day. TvArchiveFragment
 * inflates the layout, loads the background from the app config's "uibg" and the logo from the
 * channel's "icon", then places ContentRowsFragment into dvrFragmentLay through the player
 * activity's fragment manager. The outer fragment is in the player activity's keyListeners while
 * resumed and closes the archive when Back is released. ContentRowsFragment either builds eight
 * day rows itself and fills each one page by page from the portal provider's getEpgs, or hands row
 * building to TvArchiveRowsLoader for an Xtream server. Rows that end up with no cards are
 * removed.
 */
package app.sbox.leanback.trezorx.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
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
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.splash.ArchiveItemClickListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import app.channels.ContentsManager
import dispatch.RunnableDispatcher
import com.synedor.leanback.cards.CardListRow
import app.presenters.ContentCardPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import rows.CardListRowPresenter
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class TvArchiveFragment(private val channel:JSONObject): Fragment(), View.OnKeyListener,
    OnItemViewSelectedListener {
    lateinit var busyFrame: ViewGroup
    /**
     * Null until onCreateView runs, which creates a new nested rows fragment each time the view is
     * built.
     */
    var contentFragment:ContentRowsFragment?=null
    lateinit var mRootView:View
    lateinit var mBgView:View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rv:View = inflater.inflate(R.layout.tv_archive_fragment,container, false)

        mRootView = rv.findViewById(R.id.rootView)
        mBgView = rv.findViewById(R.id.bgView)
        val appConfig = ContentsManager.getInstance().appConfig
        try{
            // The value is empty when the key is missing, null or unreadable, and an empty value
            // selects the bundled background drawable instead of a Glide load.
            val bgUrl = try{ if(!appConfig.isNull("uibg")) appConfig.getString("uibg") else "" }catch(e:Exception){""}
            if(bgUrl.isEmpty()){
                mBgView.setBackgroundResource(R.drawable.background)
            }else{
                Glide.with(this).load(bgUrl)
                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .into(object : CustomTarget<Drawable>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                        override fun onLoadCleared(placeholder: Drawable?) {
                        }
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            // The decoded drawable is handed to BackgroundUpdate on the main
                            // dispatcher, so the view change runs on the UI thread.
                            CoroutineScope(Dispatchers.Main).launch {
                                BackgroundUpdate(this@TvArchiveFragment, resource).update()
                            }
                        }
                    })
            }
        }catch(e:Exception){}


        // A channel without "name" makes getString throw and leaves this block, so the logo step
        // after it is skipped as well.
        try{
            busyFrame = rv.findViewById(R.id.dvrBusy_frame)
            rv.findViewById<TextView>(R.id.chName).text = channel.getString("name")
            val chLogoView = rv.findViewById<ImageView>(R.id.chLogo)
            val iconUrl = try{ if(!channel.isNull("icon")) channel.getString("icon") else "" }catch(e:Exception){""}
            if(iconUrl.isEmpty()){
                chLogoView.setImageResource(R.drawable.ic_baseline_live_tv_w)
            }else{
                // Loaded through the application context with the width fixed at 128 px and the
                // height left at source size, and the placeholder shows until the image arrives.
                Glide.with(SboxApplication.appContext).load(iconUrl)
                    .override(128, Target.SIZE_ORIGINAL).placeholder(R.drawable.ic_baseline_live_tv_w).into(chLogoView)
            }
        }catch(e:Exception){}

        contentFragment = ContentRowsFragment(this,channel)

        // This fragment's onItemSelected is a no-op, so row selection changes cause nothing here.
        contentFragment!!.onItemViewSelectedListener = this


        // Leanback's RowsFragment is a platform fragment, so it goes through the player activity's
        // platform fragmentManager, and playerActivity must be non-null here.
        val activity:Activity = SboxApplication.playerActivity!!
        val fragmentManager = activity.fragmentManager
        val transaction = fragmentManager.beginTransaction()

        transaction.replace(R.id.dvrFragmentLay,contentFragment!!).commit()

        return rv
    }

    override fun onResume() {
        super.onResume()
        // Added on resume and removed in onPause, so Back is only handled while this fragment is
        // in the foreground.
        SboxApplication.playerActivity!!.keyListeners.add(this)
    }

    override fun onPause() {
        try {
            SboxApplication.playerActivity!!.keyListeners.remove(this)
            SboxApplication.playerActivity!!.showBusy(false)
        }catch(e:Exception){}
        super.onPause()
    }

    override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed on key down so nothing else acts on it, and the archive is closed only
        // on release, while other keys return false and pass on.
        when(event!!.action){
            KeyEvent.ACTION_DOWN->{
                when(keyCode){
                    KeyEvent.KEYCODE_BACK->{
                        return(true)
                    }
                }
            }
            KeyEvent.ACTION_UP->{
                when(keyCode){
                    KeyEvent.KEYCODE_BACK->{
                        SboxApplication.playerActivity!!.hideTvArchive()
                        return(true)
                    }
                }
            }
        }


       return false
    }

    /**
     * Makes the root visible again and puts this fragment back into the activity's key listeners.
     */
    fun showRootView(){
        mRootView.visibility = View.VISIBLE
        SboxApplication.playerActivity!!.keyListeners.add(this)
    }

    override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
    }

    @SuppressLint("ValidFragment")
    class ContentRowsFragment(val archiveFragment: TvArchiveFragment,val mContents:JSONObject): RowsFragment(), View.OnKeyListener {
        val rowsAdapter: ArrayObjectAdapter
        val contents: JSONObject get() = mContents
        companion object {
            /**
             * Day offset of the first row, where 0 is today.
             */
            private const val startIndex = 0
        }

        /**
         * Adapter and click listener are set at construction, before any view exists.
         */
        init{
            rowsAdapter = ArrayObjectAdapter(CardListRowPresenter())

            adapter = rowsAdapter

            onItemViewClickedListener = ArchiveItemClickListener()
        }

        override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
        ): View? {
            val rv :View?= super.onCreateView(inflater,container,savedInstanceState)
            val serverConfig = ContentsManager.getInstance().serverConfig
            val serverType = try{ if(!serverConfig.isNull("serverType")) serverConfig.getString("serverType") else "" }catch(e:Exception){""}
            // True only when serverType equals "Xtream" in any letter case.
            val needMacId = serverType.equals("Xtream",true)

            try {
                if (!needMacId) {
                    val cardPresenter = ContentCardPresenter(archiveFragment.requireContext(),this)
                    val simpleDate = Calendar.getInstance().time
                    // The "date" key uses the server timezone when one is configured, while the
                    // row titles keep the device timezone, so near midnight a title and its query
                    // date can differ by a day.
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
                    val formatTitleDate = SimpleDateFormat("EEE, MMM d, yyyy")
                    val serverTimezone = try{ if(!serverConfig.isNull("timezone")) serverConfig.getString("timezone") else "" }catch(e:Exception){""}
                    if(serverTimezone.isNotEmpty()) simpleDateFormat.timeZone = TimeZone.getTimeZone(serverTimezone)
                    // One row per day, from today back to seven days ago
                    for(i in startIndex downTo -7){
                        val dFormat = Date(simpleDate.time)
                        // The deprecated setDate rolls over month ends, e.g. on 3 March an i of -5
                        // sets day -2, which becomes 26 February in a non-leap year.
                        dFormat.date = simpleDate.date + i
                        val dToDate = dFormat
                        val sDate = formatTitleDate.format(dToDate)
                        // Placeholder entry that starts hidden; loadRowContents reads and clears
                        // its isShow flag.
                        val loadingObj = JSONObject()
                        loadingObj.put("type", "loading")
                        loadingObj.put("isShow", false)

                        val dayObj = JSONObject()
                        dayObj.put("date", simpleDateFormat.format(dToDate))
                        dayObj.put("name", sDate)
                        dayObj.put("loading",loadingObj)
                        val header = HeaderItem(0, sDate)
                        val listRowAdapter = ArrayObjectAdapter(cardPresenter)
                        val row = CardListRow(header, listRowAdapter, dayObj)
                        // Appended at the end, so the rows run from today at the top to the oldest
                        // day at the bottom.
                        rowsAdapter.add(rowsAdapter.size(), row)
                        // Each row starts its own load at once, so the eight fetches overlap.
                        loadRowContents(row)
                    }
                }else{
                    val cardPresenter = ContentCardPresenter(archiveFragment.requireContext(),this)
                    CoroutineScope(Dispatchers.Main).launch {
                        TvArchiveRowsLoader(this@ContentRowsFragment, cardPresenter).load(this)
                    }
                }
            }catch(e:Exception){}

            // The Handler binds to the looper of the thread running onCreateView, the main thread
            // here, and runs RunnableDispatcher with this fragment after 100 ms.
            Handler().postDelayed(RunnableDispatcher(this@ContentRowsFragment), 100)

            return rv
        }
        /**
         * Keeps focus inside the grid: Up on the first row, Down on the last row and Left on a
         * row's first card are consumed on both key down and key up.
         */
        override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
            when(event!!.action){
                KeyEvent.ACTION_DOWN->{
                    when(keyCode){
                        KeyEvent.KEYCODE_DPAD_UP->{ if(selectedPosition == 0) return true }
                        KeyEvent.KEYCODE_DPAD_DOWN->{ if(selectedPosition == rowsAdapter.size()-1) return true }
                        KeyEvent.KEYCODE_DPAD_LEFT->{
                            // The casts assume the key came from a card view whose tag is the item
                            // in the selected row's adapter.
                            val cardView = view as BaseCardView
                            val row = rowsAdapter[selectedPosition] as CardListRow
                            val rowAdapter = row.adapter as ArrayObjectAdapter
                            if(rowAdapter.indexOf(cardView.tag) == 0) return true
                        }
                    }
                }
                KeyEvent.ACTION_UP->{
                    when(keyCode){
                        KeyEvent.KEYCODE_DPAD_UP->{ if(selectedPosition == 0) return true }
                        KeyEvent.KEYCODE_DPAD_DOWN->{ if(selectedPosition == rowsAdapter.size()-1) return true }
                        KeyEvent.KEYCODE_DPAD_LEFT->{
                            val cardView = view as BaseCardView
                            val row = rowsAdapter[selectedPosition] as CardListRow
                            val rowAdapter = row.adapter as ArrayObjectAdapter
                            if(rowAdapter.indexOf(cardView.tag) == 0) return true
                        }
                    }
                }
            }
            return false
        }

        /**
         * Fetches EPG pages for the row's date starting at page 1, each fetch on the IO dispatcher
         * and each result added on the main thread; entries without "cmd" are skipped, and the
         * visible placeholder is removed before the first real card. Paging continues while
         * total_pages exceeds curr_page, so total_pages 3 fetches pages 1, 2 and 3.
         */
        fun loadRowContents(row:CardListRow){
            var rowData = row.contents
            var contentPage = 1

            CoroutineScope(Dispatchers.Main).launch{
                val rowAdapter = row.adapter as ArrayObjectAdapter
                val loadingObj = rowData!!.getJSONObject("loading")

                try {
                    val serverConfig = ContentsManager.getInstance().serverConfig
                    val portal = ContentsManager.getInstance().portalProvider
                    // Fetch page after page until the last one has been loaded
                    do {
                        val dataRow = async(Dispatchers.IO){
                            val epgPortal = portal!!
                            val dayObj = rowData!!
                            val date = try{ if(!dayObj.isNull("date")) dayObj.getString("date") else "" }catch(e:Exception){""}
                            epgPortal.getEpgs(serverConfig,mContents,date,contentPage)
                        }.await()
                        // Assumes getEpgs returns "list" as an ArrayList of JSONObject, and a
                        // wrong type throws into the catch below.
                        val rowList = dataRow["list"] as ArrayList<JSONObject>
                        if(rowList.size != 0) {
                            for (rowObj in rowList) {
                                if (!rowObj.has("cmd")) continue

                                val isShowLoading = try {loadingObj.getBoolean("isShow")} catch(e: Exception){ false }
                                if (isShowLoading) {
                                    loadingObj.put("isShow", false)
                                    rowAdapter.remove(loadingObj)
                                }
                                rowAdapter.add(rowAdapter.size(), rowObj)
                            }
                            val totalPages = dataRow.getInt("total_pages")
                            val currPage = dataRow.getInt("curr_page")
                            if (totalPages > currPage) {
                                contentPage++
                                continue
                            }
                        }
                        // Reached on an empty page or once the last page has been read.
                        break
                    }while(true)
                }catch(e:Exception){}

                // Clears the placeholder again for the case where no card was added to remove it.
                val isShowLoading = try {loadingObj.getBoolean("isShow")}catch(e:Exception){false}
                if(isShowLoading){
                    loadingObj.put("isShow", false)
                    rowAdapter.remove(loadingObj)
                }

                // A day with no playable entries is dropped from the list.
                if (rowAdapter.size() == 0) {
                    rowsAdapter.remove(row)
                }
            }
        }
        override fun onDestroyView() {
            super.onDestroyView()
        }
    }
}
