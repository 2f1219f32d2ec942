package app.sbox.leanback.trezorx.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.sbox.leanback.trezorx.R

/**
 * One entry of the main menu: an icon and a title. setChangedFocus marks the entry as focused,
 * setCurrent as the one shown.
 */
class MainMenuItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    val iconImg: ImageView
    val titleLbl: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.main_menu_item_view, this, true)
        iconImg = findViewById(R.id.menuItemIcon)
        titleLbl = findViewById(R.id.menuItemTitle)
    }

    fun setChangedFocus(focused: Boolean) {
        setBackgroundColor(if (focused) ContextCompat.getColor(context, R.color.menu_item_focused) else 0)
        titleLbl.alpha = if (focused) 1.0f else 0.7f
    }

    /** Marks the menu's current entry apart from the focus: a blue band under a full-strength title. */
    fun setCurrent() {
        setBackgroundColor(ContextCompat.getColor(context, R.color.menu_item_current))
        titleLbl.alpha = 1.0f
    }
}
