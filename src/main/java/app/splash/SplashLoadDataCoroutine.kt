/*
 * Runs the splash-screen startup sequence for one profile. It fetches that profile's server
 * configuration, restores the per-server recent, favourite and lock JSON files into
 * ContentsManager, switches to that server, and then warms up content clients and the channel
 * catalog, moving the progress bar through 30, 50 and 100. On success it restarts the
 * channel-monitor, network-callback and watchdog background jobs and adds MainFragment; on failure
 * it shows an error dialog or the profile screen. Between its IO awaits, load updates views and
 * runs fragment transactions, so the scope's dispatcher must allow UI work.
 */
package app.splash

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.Build
import android.os.Environment
import androidx.lifecycle.viewModelScope
import app.dialog.MessageDialogFragment
import app.sbox.secure5.ServiceConfig
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.ui.ProfileFragment
import app.sbox.secure5.Secure5Service
import app.sbox.secure5.SecurexConnection
import app.vod.xtream.XtreamLiveSource
import app.vod.xtream.XtreamSeriesProvider
import app.vod.xtream.XtreamVodProvider
import app.sbox.secure5.SecurexService
import com.synedor.leanback.utils.SboxNative
import app.channels.ChannelCatalog
import app.channels.ChannelMonitorLoop
import app.channels.ContentsManager
import app.channels.EpgRepository
import app.channels.epgUpdateCoroutine
import app.channels.GoblinManager
import config.GoblinNetworkCallback
import app.channels.WatchDogTimerJob
import files.FileUtils2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import network.NetworkClient
import org.json.JSONObject
import storage.PfxStreams
import app.resources.AppResources
import java.io.File

/**
 * Holds the splash fragment whose progress bar and label are updated, and a Ref whose element is
 * read as the profile id only when load runs, not when the object is built.
 */
class SplashLoadDataCoroutine(
    private var splashFragment: SplashFragment,
    private var profileId: Ref.ObjectRef<String>
) {
    /**
     * Suspends only at the awaits. The directory prefetch launched first runs alongside the rest
     * and is never awaited, so nothing later waits for it to finish.
     */
    suspend fun load(scope: CoroutineScope) {
        scope?.launch(Dispatchers.IO) {
            ContentsManager.getInstance().getDirectory("omniiptv://sbox.patch.omniiptv.omnivista/?function=ReplayEvntAjaxPHP")
        }

        // loadConnector returns the server config as a JSONObject, and an empty object (length 0)
        // is the failure signal tested below.
        var job = scope!!.async(Dispatchers.IO) {
            ContentsManager.getInstance().loadConnector(profileId.element)
        }
        val serverConfig = job.await()
        splashFragment.progressBar.progress = 30

        if (serverConfig.length() != 0) {
            splashFragment.messageLabel.setText(R.string.msg_load_app_data)

            ContentsManager.getInstance().let {
                // Per-server data sits under filesDir/Server/<fileName>/; for example, fileName
                // srv1 gives .../Server/srv1/recentContents.dat.
                val fileName = SboxApplication.appContext.filesDir.absolutePath + "/Server/" +
                        serverConfig.getString("fileName") + "/"

                run recentContents@{
                    val recentPath = fileName + "recentContents.dat"
                    var file = File(recentPath)
                    // The field is reset before the read, so a missing or unparseable file leaves
                    // an empty object and no data from a previously loaded server.
                    it.recentContents = JSONObject()

                    if (file.exists()) {
                        try {
                            var recent = JSONObject(FileUtils2.readFileToString(file, "UTF-8"))
                            it.recentContents = recent
                            // This shadows the outer it (the ContentsManager); inside the loop, it
                            // is the key iterator over recent.
                            val it = recent.keys()
                            while (it.hasNext()) {
                                val id = it.next()
                                val contents = recent.getJSONObject(id)

                                var list: String? = null

                                try {
                                    if (!contents.isNull("list")) {
                                        list = contents.getString("list")
                                    }
                                } catch (e: Exception) {
                                }

                                if (null != list) {
                                    // The stored list is a bracketed, comma-separated string. For
                                    // example, "[a, b ,c]" loses its brackets, is split on commas
                                    // and has each item trimmed, becoming the list a, b, c. An
                                    // empty list such as "[]" fails the check below and stays as
                                    // the original string.
                                    list = list.replace("[", "").replace("]", "")
                                    if ("" != list && list.length > 0) {
                                        val items = list.split(",")
                                        var newlist: ArrayList<String> =
                                            ArrayList<String>()
                                        for (str in items) {
                                            newlist.add(str.trim())
                                        }

                                        // Replaces the entry inside the recent object that was
                                        // already assigned to recentContents.
                                        contents.put("list", newlist)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                        }
                    }
                }

                run {
                    val favPath = fileName + "favMap.dat"
                    var file = File(favPath)
                    // Reset first, as with recentContents, so a bad or missing favMap.dat leaves
                    // an empty map.
                    it.favMap = JSONObject()

                    if (file.exists()) {
                        try {
                            var fav = JSONObject(FileUtils2.readFileToString(file, "UTF-8"))
                            it.favMap = fav
                        } catch (e: Exception) {
                        }
                    }
                }

                run {
                    val path = fileName + "lockMap.dat"
                    var file = File(path)
                    // Same reset-then-read pattern; a failed parse keeps the empty lockMap.
                    it.lockMap = JSONObject()

                    if (file.exists()) {
                        try {
                            var lock = JSONObject(FileUtils2.readFileToString(file, "UTF-8"))
                            it.lockMap = lock
                        } catch (e: Exception) {
                        }
                    }
                }

                // vodLists always ends up with vod and series keys, even when the block below
                // returns early for Xtream servers.
                it.vodLists = JSONObject()
                var vod: ArrayList<JSONObject> = ArrayList<JSONObject>()
                var series: ArrayList<JSONObject> = ArrayList<JSONObject>()
                it.vodLists.put("vod", vod)
                it.vodLists.put("series", series)

                run vodLists@{
                    var serverType = ""

                    try {
                        if (!serverConfig.isNull("serverType")) {
                            serverType = serverConfig.getString("serverType")
                        }
                    } catch (e: Exception) {
                    }

                    // For Xtream servers, the favourite-based vod and series lists are left empty.
                    if (serverType.equals("Xtream", ignoreCase = true)) {
                        return@vodLists
                    }

                    val favMap = it.favMap
                    var vodMap: JSONObject? = null

                    try {
                        if (!favMap.isNull("vod")) {
                            vodMap = favMap.getJSONObject("vod")
                        }
                    } catch (e: Exception) {
                    }

                    if (null != vodMap) {
                        val temp = vodMap.keys()
                        while (temp.hasNext()) {
                            val id = temp.next()
                            try {
                                var item = vodMap.getJSONObject(id)
                                // Reading type acts as a filter: a favourite without a type string
                                // throws and is skipped, so only typed entries are added to vod.
                                val type = item.getString("type")
                                vod.add(item)
                            } catch (e: Exception) {
                            }
                        }

                    }

                    var seriesMap: JSONObject? = null

                    try {
                        if (!favMap.isNull("series")) {
                            seriesMap = favMap.getJSONObject("series")
                        }
                    } catch (e: Exception) {
                    }

                    if (null != seriesMap) {
                        val temp = seriesMap.keys()
                        while (temp.hasNext()) {
                            val id = temp.next()
                            try {
                                var item = seriesMap.getJSONObject(id)
                                // Same filter as for vod: series favourites without a type are
                                // dropped.
                                val type = item.getString("type")
                                series.add(item)
                            } catch (e: Exception) {
                            }
                        }

                    }
                }

                // Called only after the recent, favourite, lock and vod data have been restored,
                // and it is passed the freshly loaded config.
                ContentsManager.switchServer(it, serverConfig, false, 0)

                // Fetches an optional notice text on IO. The block always yields true, so awaiting
                // it only orders the progress update after the fetch.
                val ret = scope.async(Dispatchers.IO) {
                    ContentsManager.getInstance().let { cm ->
                        var secondKey = ""

                        try {
                            // If reading second_key fails, secondKey stays empty and the whole
                            // notice request is skipped.
                            secondKey = cm.catalog.get("second_key").toString()
                        } catch (e: Exception) {
                        }

                        if (secondKey.isNotEmpty()) {
                            var json = JSONObject()
                            json.put("function", "bmx.getCotPC")
                            json.put("fip", "")
                            json.put("profileId", secondKey)
                            json.put("app", "trezorx")
                            var param = json

                            run {
                                // Without host info there is no base URL. return@run leaves param
                                // as the unsent request, which has no cot_pc, so defaultNotice is
                                // not changed.
                                var hostInfo = try {
                                    cm.getHostInfo
                                } catch (e: Exception) {
                                    return@run
                                }

                                var curWd = ""

                                try {
                                    if (!hostInfo.isNull("curWd")) {
                                        curWd = hostInfo.getString("curWd")
                                    }
                                } catch (e: Exception) {
                                }

                                // A stored curWd is tried by itself, with no fallback. Otherwise
                                // each wd entry is tried in order until a reply lacks netErrCode,
                                // and that URL is saved as curWd for later calls. For example,
                                // with wd [A, B] where A replies with netErrCode, B is tried and
                                // stored. If all entries fail, param holds the last reply.
                                try {
                                    if (curWd.isNotEmpty()) {
                                        json.put("baseUrl", curWd)
                                        var client = NetworkClient.getInstance()
                                        // The request JSON goes through the native call, and the
                                        // parsed reply replaces param.
                                        json = JSONObject(SboxNative.getInstance().sboxJniCall(json.toString()))
                                        param = json
                                    }
                                    else {
                                        var wdJA = hostInfo.getJSONArray("wd")

                                        for (ix in 0..<wdJA.length()) {
                                            try {
                                                var baseUrl = wdJA.getString(ix)
                                                json.put("baseUrl", baseUrl)
                                                var client = NetworkClient.getInstance()
                                                val reply = JSONObject(SboxNative.getInstance().sboxJniCall(json.toString()))
                                                param = reply
                                                if (!param.has("netErrCode")) {
                                                    hostInfo.put("curWd", baseUrl)
                                                    break
                                                }
                                            } catch (e: Exception) { }
                                        }
                                    }
                                } catch (e: Exception) { }
                            }

                            try {
                                // A missing cot_pc or any read failure yields an empty string, and
                                // only a non-empty value overwrites defaultNotice.
                                param.getString("cot_pc")?: ""
                            } catch (e: Exception) { "" }.let {
                                if (!it.isEmpty()) {
                                    cm.defaultNotice = it
                                }
                            }
                        }
                    }
                    true
                }
                ret.await()
                splashFragment.progressBar.progress = 50

                ContentsManager.getInstance().let { cm ->
                    try {
                        // Each client is matched by type: live and series sources refresh their
                        // categories, VOD providers start syncing, and other types are ignored.
                        // Failures are caught per key, so one bad client does not stop the others.
                        val keys = cm.clients.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()

                            try {
                                when (val e = cm.clients.get(key)) {
                                    is XtreamLiveSource -> {
                                        e.refreshCategories()
                                    }
                                    is XtreamVodProvider -> {
                                        e.startSync()
                                    }
                                    is XtreamSeriesProvider -> {
                                        e.refreshCategories()
                                    }
                                }

                            } catch (exception: Exception) {
                            }
                        }
                    } catch (exception: Exception) {
                    }
                }

                var hideLive = false
                try {
                    // hideLive defaults to false when it is absent or not a boolean, so the
                    // channel catalog loads unless the config turns it off.
                    hideLive = serverConfig.getBoolean("hideLive")
                } catch(exception: Exception) { }

                // flag starts true, so with hideLive set, the success path runs without loading
                // any channels.
                var flag = true

                if (hideLive == false) {
                    /* Load channel catalog */
                    run epg@ {scope?.apply {
                        val loaded = async(Dispatchers.IO) {
                            // The result of loadChannels decides everything after this point:
                            // false leads to the error dialog or the profile screen below.
                            ChannelCatalog.getInstance().loadChannels(true)
                        }
                        flag = loaded.await()
                        if (flag) {
                            var epgRepository = EpgRepository.getInstance()
                            var epgViewModel = epgRepository.viewModel

                            run {
                                // The current EPG job is cancelled before its cache is cleared and
                                // a replacement is launched into mJob.
                                epgViewModel.cancelJob()
                            }

                            /* clear epg */
                            var context = SboxApplication.appContext
                            val currentConfig = ContentsManager.getInstance().serverConfig
                            // The cache path defaults to internal storage but moves to the
                            // external Documents directory when external storage is mounted, for
                            // example .../Documents/Server/srv1/epg. Any error during that check
                            // keeps the internal path.
                            var epgCacheDirPath = context.filesDir.absolutePath +
                                    "/Server/" + currentConfig.getString("fileName") + "/epg"

                            try {
                                if (Environment.MEDIA_MOUNTED ==
                                    Environment.getExternalStorageState()) {
                                    epgCacheDirPath =
                                        context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!.absolutePath +
                                                "/Server/" + currentConfig.getString("fileName") + "/epg"
                                }
                            } catch (exception: Exception) { }

                            var dir = File(epgCacheDirPath)
                            FileUtils2.cleanDirectory(dir)

                            // Launched in the view model's own scope rather than the splash scope,
                            // so the update's lifetime follows the view model.
                            epgViewModel.mJob = epgViewModel.viewModelScope.launch(Dispatchers.IO) {
                                epgUpdateCoroutine(this, epgViewModel, epgRepository)
                            }
                        }
                    }}
                }

                splashFragment.progressBar.progress = 100

                if (flag) {
                    // Any earlier monitor job is cancelled first, so a reload does not leave two
                    // loops running. No loop is started when the host list is empty.
                    var goblinJobHolder = GoblinManager.getInstance().jobHolder
                    if (null != goblinJobHolder.job) {
                        goblinJobHolder.job!!.cancel()
                    }

                    if (GoblinManager.getInstance().getHostList().isNotEmpty()) {
                        goblinJobHolder.job = goblinJobHolder.viewModelScope.launch(Dispatchers.IO) {
                            ChannelMonitorLoop(GoblinManager.getInstance()).run(this)
                        }
                    }

                    // After ten seconds this sets up the network callback, but only if
                    // Secure5Service is not running, p2pInfo is present and non-empty, and the
                    // package checked below is not installed.
                    scope?.launch(Dispatchers.IO) {
                        delay(10000)

                        GoblinManager.getInstance().let { goblinManager ->
                            if (!Secure5Service.running.get()) {
                                var p2pInfo = try {
                                    ContentsManager.getInstance().let {
                                        it.serverConfig.getJSONObject("p2pInfo")
                                    }
                                } catch (e: Exception) {
                                    JSONObject()
                                }

                                if (0 != p2pInfo.length()) {
                                    var hasGoblinApk = false
                                    try {
                                        // getPackageInfo throws NameNotFoundException when the
                                        // package is absent, which leaves hasGoblinApk false.
                                        SboxApplication.appContext.packageManager.getPackageInfo(
                                            "service.sbox.goblin",  0)
                                        hasGoblinApk = true
                                    } catch (e: PackageManager.NameNotFoundException) { }

                                    if (!hasGoblinApk) {
                                        // Remains an empty map when Secure5Service is disabled, so
                                        // the callback then gets no relay parameters.
                                        var pfxNetworkParams: Map<String, Any> = mutableMapOf()

                                        if (Secure5Service.enabled) {
                                            var context = SboxApplication.appContext
                                            context = context.applicationContext
                                            context.bindService(
                                                Intent(context, SecurexService::class.java),
                                                SecurexConnection.connection,
                                                Context.BIND_AUTO_CREATE
                                            )

                                            var pairId = PfxStreams.getPairId()
                                            var cmsHost = p2pInfo.getString("cmsHost")
                                            var p2pUb = p2pInfo.getString("p2pUb")
                                            val manufacturer = Build.MANUFACTURER
                                            val product = Build.PRODUCT
                                            val otherInfo = Build.MODEL

                                            // The pair id and the device identity from Build
                                            // fields are combined with the two p2p values into the
                                            // service configuration.
                                            Secure5Service.config = ServiceConfig(
                                                pairId,
                                                manufacturer,
                                                product,
                                                otherInfo,
                                                p2pUb = p2pUb,
                                                cmsHost = cmsHost
                                            )


                                            var key = ""
                                            // The server's key selects its entry in
                                            // NetworkClient's config. A missing key or entry gives
                                            // an empty pfxInfo.
                                            var pfxInfo = try {
                                                key = ContentsManager.getInstance().let {
                                                    it.serverConfig.getString("key")
                                                }
                                                NetworkClient.getInstance().config.getJSONObject(key)

                                            } catch (e: Exception) {
                                                JSONObject()
                                            }

                                            // Host, port and the SRT flag are fixed here; only
                                            // pfxInfo comes from configuration.
                                            pfxNetworkParams = mapOf(
                                                "nptServerHost" to "relay.example",
                                                "nptServerPort" to 61113,
                                                "enableSrt" to false,
                                                "pfxInfo" to pfxInfo
                                            )

                                            Secure5Service.useCachedChannel = true
                                        }

                                        var networkRequest: NetworkRequest

                                        var connectivityManager =
                                            SboxApplication.appContext.getSystemService(
                                                Context.CONNECTIVITY_SERVICE
                                            ) as ConnectivityManager
                                        var callback =
                                            GoblinNetworkCallback(goblinManager, pfxNetworkParams)
                                        // The callback is also stored on the manager, in addition
                                        // to being registered below.
                                        goblinManager.networkCallback = callback

                                        // registerDefaultNetworkCallback exists from API 24 (N).
                                        // Older versions register with a request built from a
                                        // default builder.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            connectivityManager.registerDefaultNetworkCallback(callback)
                                        } else {
                                            val builder: NetworkRequest.Builder = NetworkRequest.Builder()
                                            networkRequest = builder.build()
                                            connectivityManager.registerNetworkCallback(networkRequest, callback)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    run wdt@ {
                        var contentsManager = ContentsManager.getInstance()
                        var jobHolder = contentsManager.watchDog
                        if (null != jobHolder.job) {
                            jobHolder.job!!.cancel()
                        }

                        // wdt and secondKey are passed to WatchDogTimerJob as Ref holders.
                        var wdt = Ref.LongRef()
                        var secondKey = Ref.ObjectRef<String?>()
                        secondKey.element = ""

                        try {
                            ContentsManager.getInstance().let {
                                wdt.element = it.serverConfig.getLong("wdt")
                                secondKey.element = it.catalog.get("second_key").toString()
                            }
                        } catch (e: Exception) {
                            // Without a wdt value or second_key, no watchdog starts. Any previous
                            // watchdog job was already cancelled above.
                            return@wdt
                        }

                        // The watching entry is reset to an empty object before each new watchdog
                        // job.
                        jobHolder.infos.put("watching", JSONObject())

                        jobHolder.job = jobHolder.viewModelScope.launch(Dispatchers.IO) {
                            WatchDogTimerJob(wdt, secondKey, jobHolder)
                        }
                    }

                    var mainActivity = SboxApplication.mainActivity
                    // MainFragment is stored on the activity and added over main_frame, not used
                    // to replace it.
                    mainActivity!!.stepFragment = MainFragment()
                    var transaction = mainActivity!!.supportFragmentManager.beginTransaction()
                    transaction.add(R.id.main_frame, mainActivity!!.stepFragment!!).commit()
                }
                else {
                    // After a failed channel load, a netErrCode in extras shows an error dialog
                    // and returns. Without one, the server is switched to an empty config and the
                    // profile screen is shown.
                    var exts = ChannelCatalog.getInstance().extras
                    if (exts.has("netErrCode")) {
                        val context = SboxApplication.appContext
                        var labels = AppResources.PackageLabels
                        val title = SboxApplication.appContext.getString(labels.getAppNameResId())
                        var msg = SboxApplication.appContext.getString(R.string.err_mag_network)
                        msg = String.format(msg, SboxApplication.appContext.getString(labels.getAppNameResId()))
                        // -100 is the code shown when netErrCode cannot be read as an int.
                        var code = try {
                            exts.getInt("netErrCode")
                        } catch (e: Exception) {
                            -100
                        }

                        var dialog = MessageDialogFragment(
                            context, title, "$msg $code",
                            SboxApplication.appContext.getDrawable(labels.getAppIconResId())
                        )
                        dialog.addButton(R.string.ok, ProfileSwitchOnClickListener.INSTANCE)

                        SboxApplication.mainActivity?.let {
                            dialog.show(it.supportFragmentManager, null)
                            // executePendingTransactions runs the show right away, so
                            // dialog.dialog exists before the dismiss listener is attached to it.
                            it.supportFragmentManager.executePendingTransactions()
                            dialog.dialog?.setOnDismissListener(ProfileSwitchDismissListener.INSTANCE)
                        }
                        // Returns before the ProfileFragment transaction, so the profile screen is
                        // not shown from here.
                        return
                    }
                    else {
                        // Switches ContentsManager to an empty config before the profile screen
                        // replaces the splash.
                        ContentsManager.switchServer(ContentsManager.getInstance(), JSONObject(), false, 0)
                    }

                    var profileFragment = ProfileFragment()
                    var mainActivity = SboxApplication.mainActivity

                    mainActivity!!.supportFragmentManager.beginTransaction().
                    setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right).
                    replace(R.id.main_frame, profileFragment).commit()
                }
            }
        } else {
            // The server config was empty. A non-200 status from the last request shows an error
            // with that status code; a 200 status goes straight to the profile screen.
            val networkClient = NetworkClient.getInstance()

            if (networkClient.statusCode != 200) {
                val context = SboxApplication.appContext
                val labels = AppResources.PackageLabels
                val title = SboxApplication.appContext.getString(labels.getAppNameResId())
                var msg = SboxApplication.appContext.getString(R.string.err_mag_network)
                msg = String.format(msg, SboxApplication.appContext.getString(labels.getAppNameResId()))
                val dialog = MessageDialogFragment(context, title, "$msg ${networkClient.statusCode}",
                    SboxApplication.appContext.getDrawable(labels.getAppIconResId())
                )
                dialog.addButton(R.string.ok, ProfileSwitchClickListener.INSTANCE)

                SboxApplication.mainActivity?.let {
                    dialog.show(it.supportFragmentManager, null)
                    it.supportFragmentManager.executePendingTransactions()
                    // As above, the listener is attached only after the pending show has run.
                    dialog.dialog?.setOnDismissListener(ProfileSwitchDismissListener.INSTANCE)
                }
                return
            }

            // The profile screen replaces main_frame with a slide animation.
            val profileFragment = ProfileFragment()
            SboxApplication.mainActivity!!.
                supportFragmentManager.beginTransaction().
                setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right).
                replace(R.id.main_frame, profileFragment).commit()
        }
    }
}
