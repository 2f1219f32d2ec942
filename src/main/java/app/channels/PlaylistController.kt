package app.channels

import androidx.leanback.widget.ArrayObjectAdapter
import org.json.JSONObject

class PlaylistController {
    var items: ArrayObjectAdapter = ArrayObjectAdapter()
    var index: Int = 0
    var listener: PlaylistListener? = null
    var indexListener: IndexListener? = null

    companion object {
        @Volatile
        private var instance: PlaylistController? = null
        
        @JvmStatic
        fun getInstance(): PlaylistController {
            return instance ?: synchronized(this) {
                instance ?: PlaylistController().also { instance = it }
            }
        }
    }

    interface PlaylistListener {
        fun showItem(item: JSONObject)
        fun showEmpty()
        fun hideItem()
    }

    interface IndexListener {
        fun onIndexChanged(index: Int)
    }

    fun addItem(item: JSONObject) {
        // Always appends at the end.
        items.add(items.size(), item)
    }

    fun showCurrent() {
        try {
            // An out-of-range index or an item that is not a JSONObject is swallowed, and nothing
            // is shown.
            listener?.showItem(items.get(index) as JSONObject)
        } catch (e: Exception) {}
    }

    fun next() {
        try {
            // With zero or one items there is nothing to move to, so showEmpty is called and the
            // index stays.
            if (items.size() <= 1) {
                listener?.showEmpty()
                return
            }
            val nextIndex = index + 1
            // There is no wrap-around. Moving past the end shows empty and keeps the index.
            if (nextIndex >= items.size()) {
                listener?.showEmpty()
                return
            }
            try {
                // A failing hideItem does not stop the move.
                listener?.hideItem()
            } catch (e: Exception) {}
            index = nextIndex
            showCurrent()
            indexListener?.onIndexChanged(index)
        } catch (e: Exception) {}
    }

    fun previous() {
        try {
            if (items.size() <= 1) {
                listener?.showEmpty()
                return
            }
            val newIndex = index - 1
            if (newIndex < 0) {
                listener?.showEmpty()
                return
            }
            try {
                listener?.hideItem()
            } catch (e: Exception) {}
            index = newIndex
            showCurrent()
            indexListener?.onIndexChanged(index)
        } catch (e: Exception) {}
    }

    fun reset() {
        // Listeners are kept and only the items and position start over.
        items = ArrayObjectAdapter()
        index = 0
    }
}
