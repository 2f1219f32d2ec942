package app.channels

import app.addons.YoutubeAddon
import kotlinx.coroutines.CoroutineScope

class ContentsManager private constructor() {

    // Coroutine blocks started from getServerInfo; each hands the key to the YouTube addon
    private fun ytAddonBlock1(addon: YoutubeAddon, key: String): suspend CoroutineScope.() -> Unit = {
        addon.applyKey(key)
    }

    /**
     * This matches the first block. The key is applied only when the returned block runs.
     */
    private fun ytAddonBlock2(addon: YoutubeAddon, key: String): suspend CoroutineScope.() -> Unit = {
        addon.applyKey(key)
    }

    private fun ytAddonBlock3(addon: YoutubeAddon, key: String): suspend CoroutineScope.() -> Unit = {
        addon.applyKey(key)
    }
}
