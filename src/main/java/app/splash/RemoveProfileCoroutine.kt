/*
 * Asks a backend host through the native call to remove the profile named by its second_key, then
 * passes the outcome to the main dispatcher. The request goes to the stored curAct host if there
 * is one. Otherwise it tries each act host in turn and remembers the first one that answers
 * without netErrCode. Only a result of 0 counts as success.
 */
package app.splash

import app.channels.ContentsManager
import app.dialog.MessageDialogFragment
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.ui.ProfileFragment
import app.resources.AppResources
import com.synedor.leanback.utils.SboxNative
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.NetworkClient
import org.json.JSONObject

class RemoveProfileCoroutine(
    private val profile: JSONObject,
    private val fragment: ProfileFragment
) {
    suspend fun run(scope: CoroutineScope) {
        val contentsManager = ContentsManager.getInstance()
        val profileId = try {
            if (!profile.isNull("second_key")) profile.getString("second_key") else ""
        } catch (e: Exception) {
            ""
        }

        var result = false
        // Without a second_key no request is sent, and result stays false, so the error dialog
        // appears.
        if (profileId.isNotEmpty()) {
            val request = JSONObject()
            request.put("function", "bmx.removeProfile")
            request.put("profileId", profileId)
            request.put("app", "trezorx")

            var response: JSONObject? = null
            var hostAddress = ""

            // If reading host info fails, for instance because there is no act array, the attempt
            // ends with response null, which the check below treats as failure.
            try {
                val hostInfo = contentsManager.getHostInfo
                try {
                    if (!hostInfo.isNull("curAct")) hostAddress = hostInfo.getString("curAct")
                } catch (e: Exception) {
                }
                if (hostAddress.isNotEmpty()) {
                    request.put("host", hostAddress)
                    NetworkClient.getInstance()
                    val res: String = SboxNative.getInstance().sboxJniCall(request.toString())
                    response = JSONObject(res)
                } else {
                    val jsArticles = contentsManager.getHostInfo.getJSONArray("act")
                    // Try each known host until one answers without a network error
                    for (i in 0 until jsArticles.length()) {
                        try {
                            hostAddress = jsArticles.getString(i)
                            request.put("host", hostAddress)
                            NetworkClient.getInstance()
                            val res = SboxNative.getInstance().sboxJniCall(request.toString())
                            response = JSONObject(res)
                            // A host that reports a network error resets response to an empty
                            // object. If every host fails, getInt then finds no result and the
                            // removal counts as failed.
                            if (response!!.has("netErrCode")) {
                                response = JSONObject()
                                continue
                            }
                            // Storing the host that answered sends later requests straight to it
                            // through the curAct branch.
                            contentsManager.getHostInfo.put("curAct", hostAddress)
                            break
                        } catch (e: Exception) {
                        }
                    }
                }
            } catch (e: Exception) {
            }
            // -1 stays when response is null or its result field is missing or not an integer.
            var retVal = -1
            try {
                retVal = response!!.getInt("result")
            } catch (e: Exception) {
            }
            result = retVal == 0
        }
        scope.launch(Dispatchers.Main) {
            RemoveProfileResult(result, profile, fragment).run()
        }
    }

    class RemoveProfileResult(
        private val ret: Boolean,
        private val profile: JSONObject,
        private val fragment: ProfileFragment
    ) {
        fun run() {
            if (!ret) {
                val md = MessageDialogFragment(
                    SboxApplication.appContext,
                    SboxApplication.appContext.getString(AppResources.getAppNameResId()),
                    SboxApplication.appContext.getString(R.string.err_mag_rm_profile),
                    SboxApplication.appContext.getDrawable(AppResources.getAppIconResId())
                )
                md.addButton(R.string.ok, NoOpDialogClickListener.INSTANCE)
                SboxApplication.mainActivity?.let {
                    md.showDialog(
                        it.supportFragmentManager
                    )
                }
            } else {
                // Removes this profile object from channelList, then puts a fresh
                // ContentGridFragment into profileGridLay so the grid follows the list.
                ContentsManager.getInstance().channelList.remove(profile)
                fragment.gridFragment = ProfileFragment.ContentGridFragment(fragment)
                fragment.requireActivity().fragmentManager.beginTransaction()
                    .replace(R.id.profileGridLay, fragment.gridFragment!!)
                    .commit()
            }
        }

    }
}
