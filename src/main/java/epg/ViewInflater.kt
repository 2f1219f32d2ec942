package epg

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/** Inflates an adapter row; [name] is the parameter name the callers pass along. */
object ViewInflater {
    @JvmStatic
    fun inflate(parent: ViewGroup, name: String, layoutId: Int, root: ViewGroup?, attach: Boolean): View =
        LayoutInflater.from(parent.context).inflate(layoutId, root, attach)
}
