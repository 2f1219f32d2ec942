package app.sbox.leanback.trezorx.model

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import app.sbox.leanback.trezorx.widget.MainMenuItemView
import com.bumptech.glide.Glide
import org.json.JSONObject

/**
 * The main menu list. data holds "list" (the menu entries) and "index" (the entry shown). While the
 * list has the focus, its selected entry is marked as focused; the entry shown keeps a mark of its own.
 */
class MainMenuListAdapter(private val context: Context, val data: JSONObject) : BaseAdapter() {
    override fun getCount(): Int = data.optJSONArray("list")?.length() ?: 0

    override fun getItem(position: Int): Any = data.getJSONArray("list").getJSONObject(position)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView as? MainMenuItemView ?: MainMenuItemView(context)
        val item = getItem(position) as JSONObject
        view.titleLbl.text = item.optString("title", "")
        val iconUrl = item.optString("iconUrl", "")
        if (item.has("icon")) {
            view.iconImg.setImageResource(item.getInt("icon"))
        } else if (iconUrl.isNotEmpty()) {
            Glide.with(context).load(iconUrl).into(view.iconImg)
        } else {
            view.iconImg.setImageDrawable(null)
        }
        val list = parent as? ListView
        val focused = list != null && list.hasFocus() && position == list.selectedItemPosition
        view.setChangedFocus(focused)
        if (!focused && position == data.optInt("index", 0)) view.setCurrent()
        return view
    }
}
