package app.addons

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Launch block that loads the YouTube API key and visitor data at start-up. */
class YoutubeAddonInitCoroutine(completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ApiKeyLoader.loadApiKey()
    }
}
