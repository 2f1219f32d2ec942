/*
 * Repeatedly asks ContentsManager for the "poll_stat" QR result, waiting pollIntervalMs before
 * each request, until the scope is cancelled or a terminal status arrives. On stat 0 it stores
 * "second_key" as lastProfileId and "style" as lastStyle, preloads that style's images and closes
 * the profile on the main thread. Stat 2, a negative stat or a missing stat ends polling without
 * changes; any other value polls again.
 */
package app.sbox.leanback.trezorx.ui

import app.channels.ContentsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

// Polls the server until it reports a final "stat"; 0 applies the returned profile and closes the view.
suspend fun CoroutineScope.pollQrCode(
    timer: ProfileFragment.InputQrCodeViewFragment.QrPollViewModel,
    fragment: ProfileFragment.InputQrCodeViewFragment,
) {
    if (!isActive) {
        return
    }

    delay(timer.pollIntervalMs)

    while (true) {
        var jsonObject = ContentsManager.getInstance().requestQrCode("poll_stat")
        // Stays -1 when "stat" is absent or not an int, which stops polling.
        var status = -1
        try {
            with(jsonObject) {
                status = getInt("stat")
            }
        } catch (ex: Exception) {
        }

        if (status < 0) {
            return
        }

        if (status == 0) {
            // Reset first, so lastStyle stays empty if "style" is missing.
            ContentsManager.getInstance().appConfig.put("lastStyle", JSONObject())
            var s = ""

            try {
                with(jsonObject) {
                    // If this throws, style is skipped and s stays empty.
                    s = get("second_key").toString()

                    jsonObject = getJSONObject("style")
                }

                ContentsManager.getInstance().appConfig.put("lastStyle", jsonObject)
            } catch (ex: Exception) {
            }

            // The config is saved only when "second_key" was read.
            if (s.length != 0) {
                ContentsManager.getInstance().appConfig.put("lastProfileId", s)
                ContentsManager.getInstance().saveConfig()
            }

            var cm = ContentsManager.getInstance()
            cm.preloadImages(cm.getLastStyle())
            launch(Dispatchers.Main) {
                fragment.parent.closeProfile()
            }
            return
        } else if (status == 2) {
            return
        }

        if (!isActive) {
            return
        }

        delay(timer.pollIntervalMs)
    }
}
