/*
 * Fetches the device's profiles at splash time and picks the next screen from the result. On the
 * IO dispatcher it sends a bmx.getProfile request through SboxNative.sboxJniCall to a host taken
 * from ContentsManager's host info. It then rebuilds the manager's channelList, pageInfo, extras
 * and the codeMap inside appConfig from the returned items, and also sets YoutubeAddon client info
 * and cm.pendingInfo from the same reply. After the awaited Boolean returns, pendingInfo and
 * loadSuccess choose between AppDialogActivity, an error dialog, ProfileFragment or
 * SplashFragment.resolveLastProfile. All state passes through the ContentsManager singleton, so
 * the IO block must finish before the second part reads pendingInfo.
 */
package app.splash

import android.app.Dialog
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.sbox.leanback.trezorx.AppDialogActivity
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.ui.ProfileFragment
import app.addons.YoutubeAddon
import app.vod.xtream.ItemComparator
import app.resources.AppResources
import app.dialog.MessageDialogFragment
import com.synedor.leanback.utils.SboxNative
import app.channels.ContentsManager
import network.NetworkClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections

/**
 * Keeps the fragment used to start AppDialogActivity and passed to resolveLastProfile; invoke is
 * an extension on CoroutineScope so async launches in the caller's scope.
 */
class CheckDevCoroutine(private val splashFragment: SplashFragment) {

    /**
     * The steps after await run in whatever dispatcher the calling scope uses.
     */
    suspend operator fun CoroutineScope.invoke() {
        // The IO block returns true only when at least one item reached channelList; request and
        // parsing errors are swallowed and give false instead of throwing.
        val loadSuccess = async<Boolean>(Dispatchers.IO) {
            val cm = ContentsManager.getInstance()
            var appsResp = JSONObject()
            appsResp.put("function", "bmx.getProfile")
            appsResp.put("type", "recover_profiles")
            appsResp.put("app", "trezorx")
            var targetHost : String
                // do/while(false) serves as a block that break can leave: once curAct gives a
                // reply, the host list is skipped.
                do {
                    targetHost = ""
                    try {
                        // curAct holds the host that last answered; a missing key or read error
                        // leaves targetHost empty so the host list below is tried.
                        if (!cm.getHostInfo.isNull("curAct")) {
                            targetHost = cm.getHostInfo.getString("curAct")
                        }
                    } catch(ignored: java.lang.Exception){
                    }
                    try {
                        if(targetHost!=null && targetHost.length>0){
                            appsResp.put("host", targetHost)
                            NetworkClient.getInstance()
                            appsResp = JSONObject(SboxNative.getInstance().sboxJniCall(appsResp.toString()))
                            // The reply from curAct is kept whatever it contains, because
                            // netErrCode is not checked on this path.
                            break
                        }
                        // no current host yet: try each known host until one answers without a network error
                        val hostArray = cm.getHostInfo.getJSONArray("act")
                        val length = hostArray.length()
                        for (index in 0 until length) {
                            try {
                                targetHost = hostArray.getString(index)
                                appsResp.put("host", targetHost)
                                NetworkClient.getInstance()
                                appsResp = JSONObject(SboxNative.getInstance().sboxJniCall(appsResp.toString()))
                                // A reply without netErrCode stores that host as curAct for later
                                // runs and stops the loop. If every call throws, appsResp is still
                                // the request object, which has no items.
                                if (!appsResp.has("netErrCode")) {
                                    cm.getHostInfo.put("curAct", targetHost)
                                    break
                                }
                            } catch (ignored: Exception) {
                            }
                        }
                    }catch(ignored: java.lang.Exception){
                    }
                }while(false)

            var codeMap:JSONObject
            do{
                try {
                    // codeMap is created and stored in appConfig when absent, so the profile loop
                    // always has a map to fill.
                    codeMap = cm.appConfig.getJSONObject("codeMap")
                } catch (ignored: java.lang.Exception) {
                    codeMap = JSONObject()
                    cm.appConfig.put("codeMap", codeMap)
                }

                var profiles:JSONArray
                try {
                    // Without an items array the block is left early and the old channelList,
                    // pageInfo and extras stay untouched; they are cleared only once items is
                    // present.
                    profiles = appsResp.getJSONArray("items")
                    cm.channelList.clear()
                    cm.pageInfo = JSONObject()
                    cm.extras = JSONObject()
                } catch (ignored: java.lang.Exception) {
                    break
                }
                val profArray = ArrayList<JSONObject>()
                val ccnt = profiles.length()
                for(i in 0 until ccnt){
                    try {
                        val channel = profiles.getJSONObject(i)
                        // A field missing partway stops that item where it fails. For example, an
                        // item without profile_id still reaches pageInfo and channelList but not
                        // profArray; a repeated second_key overwrites the earlier pageInfo entry.
                        val keys:String = channel.get("second_key").toString()
                        channel.put("type", "profile")
                        cm.pageInfo.put(keys, channel)

                        cm.channelList.add(profiles.getJSONObject(i))

                        // The condensed profile keeps id, name, code and num (dev_acti_at); icon
                        // is optional and left out when style or logo is missing.
                        val profile = JSONObject()
                        val profId = channel.getString("profile_id")
                        val profPin = channel.getString("active_code")
                        profile.put("id", profId)
                        profile.put("name", channel.getString("profile_name"))
                        profile.put("code", channel.getString("active_code"))
                        profile.put("num", channel.getLong("dev_acti_at"))
                        try {
                            val style = channel.getJSONObject("style")
                            val logoUrl = style.getString("logo")
                            profile.put("icon", logoUrl)
                        } catch (ignored: Exception) {
                        }
                        try {
                            profArray.add(profile)
                            // extras gets each active code as a key set to true, so duplicate
                            // codes collapse into one entry.
                            cm.extras.put(profPin, true)
                        }catch(ignored: Exception){ }
                    }catch(ignored: Exception){}
                }
                try{
                    // After NUM_DIFF ordering, profiles go into codeMap by id, so a repeated id
                    // keeps the later one in that order. Entries for ids absent from this reply
                    // are not removed, and saveConfig runs only after the map is filled.
                    Collections.sort(profArray, ItemComparator.NUM_DIFF)
                    for(profile in profArray){
                        try{
                            val profileId = profile.getString("id")
                            codeMap.put(profileId, profile)
                        }catch (e: Exception) {}
                    }
                    cm.saveConfig()
                }catch(ignored: Exception){
                }
            }while(false)
            //end of get and process items

            // update YouTube info
            try {
                val ytAddon = YoutubeAddon
                try{
                    // setClientInfo is called only when both cont_config and ytInfo are present.
                    val ytInfo = appsResp.getJSONObject("cont_config").getJSONObject("ytInfo")
                    YoutubeAddon.setClientInfo(ytInfo)
                }catch (ignored: Exception) {
                }
            } catch (ignored: Exception){
            }

            // latest app info
            try {
                // An absent latestApp leaves an empty object, which the check below treats as no
                // pending update.
                cm.pendingInfo = appsResp.getJSONObject("latestApp")
            } catch (ignored: java.lang.Exception) {
                cm.pendingInfo = JSONObject()
            }
            // For example, two well-formed items give true, while items that all lack second_key
            // give false.
            return@async cm.channelList.size>0
        }.await()
        //end of get display list
        do{
            var pendingInfo:JSONObject
            var latestVersion:String
            try {
                val cm = ContentsManager.getInstance()
                pendingInfo = cm.pendingInfo
                // An empty pendingInfo skips the version check; a null or unreadable version
                // becomes 0.0.0.
                if (0 < pendingInfo.length()) {
                    try {
                        if (pendingInfo.isNull("version")) {
                            latestVersion = "0.0.0"
                        } else {
                            latestVersion = pendingInfo.getString("version")
                        }
                    } catch (e: Exception) {
                        latestVersion = "0.0.0"
                    }
                    // a newer app version is published: show the app dialog
                    if (0 > cm.compareVersions("1.7.7", latestVersion)) {
                        val context = SboxApplication.appContext
                        val intent = Intent(context, AppDialogActivity::class.java)
                        intent.putExtra("jsonObj", pendingInfo.toString())
                        // Starting AppDialogActivity ends the routine, so neither the failure
                        // handling nor resolveLastProfile runs. An exception here is swallowed,
                        // and the checks below still run.
                        splashFragment.startActivity(intent)
                        break
                    }
                }
            }catch (e:Exception){}
            if(!loadSuccess) {
                // A failed load is split by NetworkClient's last status code: anything but 200
                // shows the error dialog, and 200 with no profiles opens the profile page.
                if(NetworkClient.getInstance().statusCode!=200){
                    val context = SboxApplication.appContext
                    val messageDialog = MessageDialogFragment(
                        context,
                        SboxApplication.appContext.getString(AppResources.getAppNameResId()),
                        SboxApplication.appContext.getString(R.string.err_msg_app_data_load_fail),
                        SboxApplication.appContext.getDrawable(AppResources.getAppIconResId())
                    )
                    messageDialog.addButton(R.string.ok, ConfirmClickListener.INSTANCE)
                    val activity = SboxApplication.mainActivity
                    if (activity != null) {
                        val fm: FragmentManager = activity.supportFragmentManager
                        messageDialog.show(fm, null)
                        // executePendingTransactions makes show take effect at once, so
                        // messageDialog.dialog exists when the dismiss listener is set; without
                        // mainActivity no dialog is shown.
                        activity.supportFragmentManager.executePendingTransactions()
                        val dialog: Dialog? = messageDialog.dialog
                        if (dialog != null) {
                            dialog.setOnDismissListener(DialogDismissListener.INSTANCE)
                        }
                    }
                }else{
                    //If you don't have a profile, go to the profile settings page
                    val newFrag = ProfileFragment()
                    val fg: FragmentActivity? = SboxApplication.mainActivity
                    val fm = fg!!.getSupportFragmentManager()
                    val ft = fm.beginTransaction()
                    // ProfileFragment replaces main_frame with a slide animation and is not added
                    // to the back stack.
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                    ft.replace(R.id.main_frame, newFrag)
                    ft.commit()
                }
                break
            }
            // Reached only when profiles loaded and no update dialog was started.
            SplashFragment.resolveLastProfile(splashFragment, false, 0)
        } while (false)
    }
}
