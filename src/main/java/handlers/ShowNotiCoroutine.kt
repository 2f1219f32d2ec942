/*
 * Plays the default notification sound, shows the given HTML text in the activity's notification
 * view, and hides the view ten seconds later. Both UI steps run on the main dispatcher, and
 * coroutineScope keeps the caller suspended until the hide has run.
 */
package handlers

import android.media.RingtoneManager
import android.text.Html
import android.view.View
import app.sbox.leanback.trezorx.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun showNotiCoroutine(mainActivity: MainActivity, text: String): Unit = coroutineScope {
    launch(Dispatchers.Main) {
        try {
            // A failure to play the sound is only logged, so the text is still shown.
            val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val r = RingtoneManager.getRingtone(mainActivity.applicationContext, notification)
            r.play()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        mainActivity.notiLabel.text = Html.fromHtml(text)
        mainActivity.notiView.visibility = View.VISIBLE
    }

    delay(10000);
    launch(Dispatchers.Main) {
        mainActivity.notiView.visibility = View.GONE
    }
}
