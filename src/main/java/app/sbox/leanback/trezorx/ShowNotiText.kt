/*
 * Plays the default notification sound, then shows the given HTML text in the player's notice
 * view; a sound failure is only logged and the text is still shown.
 */
package app.sbox.leanback.trezorx

import android.media.RingtoneManager
import android.text.Html
import android.view.View

/**
 * 안내 메세지
 * @param text
 */
fun PlayerActivity.showNotiText(text: String) {
    try {
        val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val r = RingtoneManager.getRingtone(applicationContext, notification)
        r.play()
    } catch (e: Exception) {
        e.printStackTrace()
    }

    notiLabel.setText(Html.fromHtml(text))

    mNotiView.visibility = View.VISIBLE
}
