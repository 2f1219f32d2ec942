/*
 * Builds Handlers whose messages are asynchronous, meaning synchronization barriers do not hold
 * them back, and wraps one such handler for the main looper as a coroutine dispatcher.
 */
package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

object MainThreadHandler {

    /**
     * Null if building the main-thread async handler fails for any reason, since runCatching
     * swallows the exception.
     */
    private val CONSTRUCTOR: HandlerDispatcher? = runCatching {
        createHandler(Looper.getMainLooper(), true).asCoroutineDispatcher()
    }.getOrNull()

    @Volatile private var choreographer: Choreographer? = null

    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        // On API 28 and later, the public static createAsync is called by reflection; below that,
        // the hidden constructor taking an async flag is tried, and if it is absent an ordinary
        // synchronous handler is returned.
        if (async) {
            if (Build.VERSION.SDK_INT >= 28) {
                val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                return method(null, looper) as Handler
            }
            try {
                val constructor = Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType)
                return constructor.newInstance(looper, null, true)
            } catch (ignored: NoSuchMethodException) {
            }

        }
        return Handler(looper)
    }
}
