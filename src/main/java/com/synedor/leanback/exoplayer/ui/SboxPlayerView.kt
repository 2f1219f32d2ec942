package com.synedor.leanback.exoplayer.ui

import android.content.Context
import android.util.AttributeSet
import com.google.android.exoplayer2.ui.StyledPlayerView
import org.json.JSONObject

/**
 * The app's player view: ExoPlayer's styled view, which also keeps the contents being played.
 */
class SboxPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : StyledPlayerView(context, attrs, defStyleAttr) {

    var contentsData: JSONObject? = null
        private set

    fun isControllerVisible(): Boolean = isControllerFullyVisible

    fun setContentsData(contents: JSONObject) {
        contentsData = contents
    }
}
