/*
 * Runs a polling loop that, after each wait, sends a "bmx.watchDog" request with the profile,
 * watching state and pending play events through SboxNative.sboxJniCall and acts on the numeric
 * result of the reply. The target host is the curWd entry of ContentsManager's host info when set;
 * otherwise each wd entry is tried in order, and the first one that answers without netErrCode is
 * written back as curWd. Plugin data in the reply is merged into homeParams. The result code then
 * picks an error dialog, an operator notice, a restart, a fatal dialog or a SharedCache clear,
 * with the UI work launched on Dispatchers.Main.
 */
package app.channels

import app.dialog.MessageDialogFragment
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.resources.AppResources
import cache.SharedCache
import com.synedor.leanback.utils.SboxNative
import handlers.JsonObjectsKt.jsonOf
import handlers.showNotiCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import network.NetworkClient
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref

// 주기적으로 watchDog 요청을 보내고 결과 코드에 따라 처리한다.
suspend fun CoroutineScope.WatchDogTimerJob(
    interval: Ref.LongRef,
    profileId: Ref.ObjectRef<String?>,
    watchDog: ContentsManager.WatchDog
) {
    // interval and profileId are Refs that are read again on every pass, so values changed between
    // passes take effect on the next one; the loop ends once the scope is cancelled.
    while (this.isActive) {
        delay(interval.element)
        val request1 = jsonOf("function", "bmx.watchDog")
        request1.put("profileId", profileId.element)
        request1.put("watching", watchDog.infos["watching"])
        // The stored events are replaced by an empty object before sending, so each batch is sent
        // once; if the stored value does not parse as a JSON object, the exception skips both the
        // reset and play_evt.
        try { JSONObject(watchDog.infos["playEvt"].toString()).also { playEvt ->
            watchDog.infos["playEvt"] = JSONObject()
            if (playEvt.length() > 0) request1.put("play_evt", playEvt)
        } } catch (E: Exception) { }
        request1.put("app","trezorx")
        // reqData starts as the request and is replaced by each reply, so when no call completes
        // it still holds the request and its missing "result" later reads as 0.
        var reqData: JSONObject = request1
        try {
            val hostInfo = ContentsManager.getInstance().getHostInfo
            // 현재 사용 중인 WD 가 있는 경우 우선
            val curWd = try { if (!hostInfo.isNull("curWd")) hostInfo.getString("curWd") else "" } catch (e: Exception) { "" }
            if (curWd.isNotEmpty()) {
                reqData.put("baseUrl", curWd)
                NetworkClient.getInstance()
                reqData = JSONObject(SboxNative.getInstance().sboxJniCall(reqData.toString()))
            } else {
                // WD 목록 순으로 처리
                val wd: JSONArray = hostInfo.getJSONArray("wd")
                // With an empty wd array no call is made, so result stays 0 and no branch below
                // runs.
                for (index in 0 until wd.length()) {
                    try {
                        val _wd = wd.getString(index)
                        reqData.put("baseUrl", _wd)
                        NetworkClient.getInstance()
                        reqData = JSONObject(SboxNative.getInstance().sboxJniCall(reqData.toString()))
                        // A reply without netErrCode counts as success; otherwise the loop goes on
                        // to the next host.
                        if (!reqData.has("netErrCode")) {
                            // 성공 시 현재 사용 wd
                            hostInfo.put("curWd", _wd)
                            break
                        }
                        // 실패 그 다음
                    } catch (_e: Exception) { }
                }
            }
        } catch (E: Exception) { }

        // Any missing or non-integer result becomes 0, which matches no case in the when.
        val result: Int = try { reqData.getInt("result") } catch (E: Exception) { 0 }
        try {
            // Each plugin object is put into homeParams under its id, replacing any earlier entry;
            // a bad entry is skipped without stopping the others.
            val plugins = reqData.getJSONObject("plugins")
            for (pid in plugins.keys()) {
                try {
                    val homeParams = ContentsManager.getInstance().homeParams
                    homeParams.put(pid, plugins.getJSONObject(pid))
                } catch (E: Exception) {}
            }
        } catch (E: Exception) { }

        try {
            when (result) {
                // Shows the error dialog only when msg is non-empty; an empty msg does nothing.
                1001 -> {
                    val msg: String = try { if (!reqData.isNull("msg")) reqData.getString("msg") else "" } catch (e: Exception) { "" }
                    Ref.ObjectRef<String>().apply {
                        element = msg
                        if (!element!!.isEmpty()) {
                            this@WatchDogTimerJob.launch(Dispatchers.Main) {
                                WatchDogErrorDialog(this@apply)
                            }
                        }
                    }
                }
                // The notice is stored even when empty, and the resume step reads it back from
                // ContentsManager.
                1011 -> {
                    val msg: String = try { if (!reqData.isNull("msg")) reqData.getString("msg") else "" } catch (e: Exception) { "" }
                    ContentsManager.getInstance().operatorNotice = msg
                    launch(Dispatchers.Main) {
                        WatchDogResumePlayback()
                    }
                }
                // An empty msg restarts straight away, while a non-empty one first shows the fatal
                // dialog, which exits on dismiss.
                1002 -> {
                    val msg: String = try { if (!reqData.isNull("msg")) reqData.getString("msg") else "" } catch (e: Exception) { "" }
                    Ref.ObjectRef<String>().apply {
                        element = msg
                        if (element!!.isEmpty()) {
                            this@WatchDogTimerJob.launch(Dispatchers.Main) {
                                WatchDogRestartJob()
                            }
                        } else
                        this@WatchDogTimerJob.launch(Dispatchers.Main) {
                            WatchDogFatalDialog(this@apply)
                        }
                    }
                }
                1003 -> {
                    SharedCache.entries.clear()
                }
            }
        } catch (e: Exception) { }
    }
}

/**
 * A null activity makes !! throw, and the catch skips it; the 500 ms delay comes before exit.
 */
private suspend fun WatchDogRestartJob() {

    try {SboxApplication.playerActivity!!.finish()} catch (e: Exception) {}
    try {SboxApplication.settingsActivity!!.finish()} catch (e: Exception) {}
    delay(500)

    ContentsManager.getInstance().exit()

}

/**
 * Without a main activity no dialog is shown and exit is never reached.
 */
private suspend fun WatchDogFatalDialog(msg: Ref.ObjectRef<String>) {

    try {SboxApplication.playerActivity!!.finish()} catch (e: Exception) {}
    try {SboxApplication.settingsActivity!!.finish()} catch (e: Exception) {}
    delay(500)

    val msgDlg = MessageDialogFragment(
        SboxApplication.appContext,
        SboxApplication.appContext.getString(
            AppResources.getAppNameResId()),
        msg.element,
        SboxApplication.appContext.getDrawable(AppResources.getAppIconResId()))
    msgDlg.addButton(R.string.ok){ d, _ -> d?.dismiss() }
    SboxApplication.mainActivity?.also { ma ->
        msgDlg.showDialog(ma.supportFragmentManager)
        // Running the pending transaction creates the dialog now, so msgDlg.dialog is set before
        // the dismiss listener is attached.
        ma.supportFragmentManager.executePendingTransactions()
        msgDlg.dialog?.setOnDismissListener {
            CoroutineScope(Dispatchers.Main).launch {
                ContentsManager.getInstance().exit()
            }
        }
    }
}

/**
 * Unlike the fatal dialog, dismissing this one exits only if the main activity is still present at
 * that moment.
 */
private suspend fun WatchDogErrorDialog(msg: Ref.ObjectRef<String>) {

    try {SboxApplication.playerActivity!!.finish()} catch (e: Exception) {}
    try {SboxApplication.settingsActivity!!.finish()} catch (e: Exception) {}
    delay(500)

    val msgDlg = MessageDialogFragment(
        SboxApplication.appContext,
        SboxApplication.appContext.getString(
            AppResources.getAppNameResId()),
        msg.element,
        SboxApplication.appContext.getDrawable(AppResources.getAppIconResId()))
    msgDlg.addButton(R.string.ok){ d, _ -> d?.dismiss() }
    SboxApplication.mainActivity?.also { ma ->
        msgDlg.showDialog(ma.supportFragmentManager)
        ma.supportFragmentManager.executePendingTransactions()
        msgDlg.dialog?.setOnDismissListener {
            CoroutineScope(Dispatchers.Main).launch {
                if (SboxApplication.mainActivity != null) {
                    ContentsManager.getInstance().exit()
                }
            }
        }
    }

}

private suspend fun WatchDogResumePlayback() {
    // 플레이백과 셋팅화면에 대한 확인 및 Operator 메시지 만큼 resume 처리를 한다.
    try {
        // A null main activity or stepFragment throws here, and the catch then skips every notice
        // below.
        SboxApplication.mainActivity!!.stepFragment!!.updateOperatorNotice()
        // The notice goes to the player first, then settings, and only when neither is open to the
        // main activity, where an empty notice is not shown.
        if (SboxApplication.playerActivity != null) {
            SboxApplication.playerActivity!!.showNoti(ContentsManager.getInstance().operatorNotice)
        } else if (SboxApplication.settingsActivity != null) {
            SboxApplication.settingsActivity!!.showNoti(ContentsManager.getInstance().operatorNotice)
        } else {
            val fragment = SboxApplication.mainActivity!!
            val noti = ContentsManager.getInstance().operatorNotice
            if (!noti.isEmpty()) {
                // Any running notice job is cancelled first so that only one runs at a time.
                fragment.notiJob?.cancel()
                fragment.notiJob = CoroutineScope(Dispatchers.IO).launch { showNotiCoroutine(fragment, noti) }
            }
        }
    } catch (E: Exception) {}
}
