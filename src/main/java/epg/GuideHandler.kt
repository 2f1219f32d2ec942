package epg

import android.os.Handler
import android.os.Looper
import android.os.Message

/** Main-thread handler of the guide; message 1000 fades the table back in. */
class GuideHandler(private val guide: ProgramGuide) : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: Message) {
        if (msg.what == 1000) {
            guide.tableFadeInAnimator.start()
        }
    }
}
