/*
 * Sends an activation request for the code typed into the code-entry fragment and returns the
 * parsed JSON reply, or an empty JSONObject when the code is empty or no host answered. The
 * request carries the function name, the code, the app tag and a host. A host already stored as
 * curAct in the host info is used alone. Otherwise each entry of the act array is tried in order,
 * and the first whose reply has no netErrCode is saved as curAct for later calls.
 */
package app.sbox.leanback.trezorx.ui

import com.synedor.leanback.utils.SboxNative
import app.channels.ContentsManager
import network.NetworkClient
import org.json.JSONArray
import org.json.JSONObject

suspend fun activateRequest(fragment: ProfileFragment.InputCodeViewFragment):JSONObject {
    val contentsManager = ContentsManager.getInstance()
    val code: String = fragment.codeEdit.text.toString()
    var obj = JSONObject()

    if (code.isNotEmpty()) {
        val data = JSONObject()
        data.put("function", "bmx.activate")
        data.put("code", code)
        data.put("app", "trezorx")

        try {
            val hostInfo = contentsManager.getHostInfo
            var curAct = ""
            try {
                if (!hostInfo.isNull("curAct")) {
                    curAct = hostInfo.getString("curAct")
                }
            } catch (ex: java.lang.Exception) {

            }

            if (curAct.isNotEmpty()) {
                data.put("host", curAct)
                NetworkClient.getInstance()
                obj = JSONObject(SboxNative.getInstance().sboxJniCall(data.toString()))
            } else {
                val act: JSONArray = contentsManager.getHostInfo.getJSONArray("act")
                for (i in 0 until act.length()) {
                    // a host that fails is skipped and the next one is tried
                    try {
                        curAct = act.getString(i)
                        data.put("host", curAct)
                        NetworkClient.getInstance()
                        obj = JSONObject(SboxNative.getInstance().sboxJniCall(data.toString()))
                        if (!obj.has("netErrCode")) {
                            contentsManager.getHostInfo.put("curAct",curAct)
                            break
                        } else {
                            // A reply with netErrCode is dropped, so if every host fails the
                            // caller gets an object with no result field and treats it as a failed
                            // activation.
                            obj = JSONObject()
                        }
                    }catch (e : java.lang.Exception) {
                    }
                }
            }
        } catch (ex: java.lang.Exception) {

        }
    }
    return obj
}
