/*
 * Holds the process-wide application object and static references to the main, player and settings
 * activities, and sets up networking at startup. onCreate may install Conscrypt as the first
 * security provider on older devices, registers a lifecycle observer with the process lifecycle
 * and points GoblinConfig at a handler, URL resolver and logger. onTerminate starts a coroutine
 * that runs exitGoblin on the IO dispatcher, which unregisters the network callback, sends an exit
 * request through the native bridge and shuts down Secure5Service.
 */
package app.sbox.leanback.trezorx

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import com.synedor.goblin.GoblinConfig
import com.synedor.leanback.utils.SboxNative
import handlers.AppLifecycleObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import app.channels.ContentsManager
import managers.GoblinHandler
import app.channels.GoblinManager
import org.conscrypt.Conscrypt
import org.json.JSONObject
import app.iptv.net.IptvUrlResolver
import app.sbox.secure5.Secure5Service
import java.security.Security

class SboxApplication : Application(), Configuration.Provider {

    companion object {

        @JvmField var instance: SboxApplication? = null

        @JvmField var mainActivity: MainActivity? = null
        @JvmField var playerActivity: PlayerActivity? = null
        @JvmField var settingsActivity: SettingsActivity? = null

        /**
         * Throws NullPointerException until an instance has been constructed, because instance is
         * only set in init.
         */
        @JvmStatic val appContext: Context get() = instance!!.applicationContext


    }

    var initialized: Boolean = false

    init {
        instance = this
        initialized = true
    }

    var serviceLocator: LifecycleObserver? = null

    // WorkManager (reminders) starts on first use with the default configuration, also where the
    // startup provider has not run (Robolectric).
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()

        // Android 7.0(API 24) 이하 기기에서는 외부 Conscrypt 를 1순위 SSL provider 로 등록 (아마존 AFT 기기 제외)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            // Devices whose model name starts with AFT, in any letter case, keep their default
            // providers.
            if (!Build.MODEL.startsWith("AFT", ignoreCase = true)) {
                try {
                    // Position 1 puts Conscrypt ahead of every installed provider; any failure is
                    // ignored and the platform defaults stay in use.
                    Security.insertProviderAt(Conscrypt.newProvider(), 1)
                } catch (e: Exception) {
                    // nothing to do
                }
            }
        }

        serviceLocator = AppLifecycleObserver(this)

        ProcessLifecycleOwner.get().lifecycle.addObserver(serviceLocator!!)

        // GoblinManager 초기화
        GoblinManager.getInstance().apply {
            GoblinConfig.handler = GoblinHandler()
            GoblinConfig.resolver = IptvUrlResolver.instance
            // resultCallback is a member of the GoblinManager instance, reached through the apply
            // receiver.
            GoblinConfig.logger = resultCallback
        }
    }

    override fun onTerminate() {
        Log.e("@devlog", "#### Application :: onTerminate ####")

        // goblin network exit
        CoroutineScope(Dispatchers.Main).launch {
            // The enclosing launch returns at once, so super.onTerminate runs without waiting for
            // this work.
            async(Dispatchers.IO) {
                exitGoblin()
            }.await()
        }

        super.onTerminate()
    }

    /**
     * Goblin 네트워크 나가기
     */
    private fun exitGoblin() {
        val goblinManager = GoblinManager.getInstance()

        val contents = ContentsManager.getInstance().serverConfig
        // A missing p2pInfo key yields an empty object; the getString calls below then throw and
        // are caught.
        val p2pInfo = try {
            contents.getJSONObject("p2pInfo")
        } catch (e: Exception) {
            // p2pInfo 가 없는 경우
            JSONObject()
        }

        try {
            val cm =
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Runs first: if networkCallback is null or unregistering fails, the exit request and
            // the service shutdown are both skipped.
            cm.unregisterNetworkCallback(goblinManager.networkCallback!!)

            val json = JSONObject()
            json.put("function", "goblin.exit")
            json.put("bu", p2pInfo.getString("cmsHost"))
            json.put("p2pUb", p2pInfo.getString("p2pUb"))
            json.put("app", "trezorx")

            val jsonString = json.toString()
            // goblin network exit
            SboxNative.getInstance().sboxJniCall(jsonString)

            // Secure5Service 서비스 중지
            Secure5Service.shutdown()
        } catch (e: Exception) {
            // nothing to do
        }
    }

}
