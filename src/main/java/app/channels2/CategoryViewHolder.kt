/*
 * Shows one text label as a selectable row and keeps its on/off state in a shared JSONObject. The
 * key is the lowercased label, and the row's selected state mirrors the stored boolean. bindLabel
 * must run before any click, because onClick reads labelText.
 */
package app.channels2

import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.sbox.leanback.trezorx.SboxApplication
import app.splash.GroupSetFragment
import org.json.JSONObject
import ui.toPx

class CategoryViewHolder(itemView: View, map: JSONObject, var owner: GroupSetFragment?) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    var selections = JSONObject()
    var labelText = ""
    init {
        selections = map
        itemView.setOnClickListener(this)
    }

    fun bindLabel(label: String, useWrapContent: Boolean) {
        labelText = label
        with(itemView as TextView) {
            // A missing key or a non-boolean value counts as unselected, so a new label starts
            // off.
            isSelected = try { selections.getBoolean(label.toLowerCase()) } catch (e: Exception) { false }
            isFocusable = true
            isFocusableInTouchMode = true
            text = Html.fromHtml(label)
            // Height is a fixed 24 units converted to pixels. The width changes only when wrap
            // content is requested; otherwise the layout's width stays as it is.
            layoutParams.height = toPx(24.0f, SboxApplication.appContext).toInt()
            if (useWrapContent) {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            }

            // recyclerView 를 표시했을 때만 여백을 준다.
            if (owner!!.recyclerView.visibility == View.VISIBLE) {
                try {
                    (layoutParams as ViewGroup.MarginLayoutParams).topMargin = 8
                } catch (e: Exception) {

                }
            }
        }
    }

    override fun onClick(view: View?) {
        try {
            // The same lowercased key as in bindLabel, so "News" and "news" share one entry in the
            // map.
            var isSelected = try { selections.getBoolean(labelText.toLowerCase()) } catch (e: Exception) { false }

            isSelected = !isSelected
            // The write goes into the JSONObject passed to the constructor, so any other holder
            // sharing that map sees the new value.
            selections.put(labelText.toLowerCase(), isSelected)

            view?.isSelected = isSelected

        } catch (e: Exception) {

        }
    }

}
