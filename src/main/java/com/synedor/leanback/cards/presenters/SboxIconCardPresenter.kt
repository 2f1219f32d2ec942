/*
 * Presents a focusable card with a title and an optional drawable icon, both read from a
 * JSONObject. createCardView fills the selected and unselected colours before the first
 * updateSelectionState call. After that, the card's setSelected override restyles the card on
 * every focus change. bindIconCard is static, so Java callers can bind a view without a presenter.
 */
package com.synedor.leanback.cards.presenters

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.BaseCardView
import app.sbox.leanback.trezorx.R
import androidx.core.content.ContextCompat
import presenter.BaseCardPresenter
import org.json.JSONObject

class SboxIconCardPresenter(context: Context, val keyListener:View.OnKeyListener?) : BaseCardPresenter<BaseCardView>(context) {
    /**
     * Both colours stay -1 until createCardView loads them, so updateSelectionState depends on
     * createCardView having run first.
     */
    var selectedColor: Int = -1
    var unselectedColor: Int = -1

    override fun bindCard( card: JSONObject, view: BaseCardView) {
        bindIconCard(context, card, view)
    }
    override fun createCardView(): BaseCardView {
        unselectedColor = ContextCompat.getColor(context, R.color.transparency)
        selectedColor = ContextCompat.getColor(context, R.color.white)

        val cardView =
            object : BaseCardView(context,
                null,
                R.style.SideInfoCardStyle) {
                override fun setSelected(selected: Boolean) {
                    updateSelectionState(this, selected)
                    super.setSelected(selected)
                }
            }
        cardView.isFocusable = true
        val item_view: View =
            LayoutInflater.from(context).inflate(R.layout.sbox_icon_card, null)

        cardView.addView(item_view)
        keyListener?.let {
            cardView.setOnKeyListener(keyListener)
        }

        updateSelectionState(cardView, false)
        return cardView
    }
    /**
     * Selection switches the background between the white and transparency colours. It sets both
     * title and icon to full alpha when selected, or to 40% when not.
     */
    fun updateSelectionState(cardView: BaseCardView, isSelected: Boolean) {
        cardView.setBackgroundColor(if (isSelected) selectedColor else unselectedColor)
        val titleText = cardView.findViewById<TextView>(R.id.titleLbl)
        val overlayView = cardView.findViewById<ImageView>(R.id.imageView)
        val alpha = if (isSelected) 1.0f else 0.40f
        titleText.alpha = alpha
        overlayView.alpha = alpha

    }

    companion object {
    @JvmStatic
    fun bindIconCard(context: Context, card: JSONObject, view: BaseCardView) {
        view.tag = card
        val title_text = view.findViewById<View>(R.id.titleLbl) as TextView
        // isNull covers both a missing key and a JSON null. The title is taken from name, then
        // from title, and stays empty if both are absent or null.
        var title = ""
        try {
            if (!card.isNull("name")) {
                title = card.getString("name")
            }
        } catch (ex: Exception) {
        }
        if (title.isEmpty()) {
            try {
                if (!card.isNull("title")) {
                    title = card.getString("title")
                }
            } catch (ex: Exception) {
            }
        }
        title_text.text = title
        val img = view.findViewById<View>(R.id.imageView) as ImageView
        var resId = 0
        // getInt throws when resId is missing or not numeric, which leaves 0 and hides the icon.
        try {
            resId = card.getInt("resId")
        } catch (ex: Exception) {
        }
        // Without an icon the title is centred, otherwise it sits beside the icon
        if (resId == 0) {
            img.visibility = View.GONE
            title_text.gravity = Gravity.CENTER
        } else {
            img.setImageResource(resId)
            img.visibility = View.VISIBLE
            title_text.gravity = Gravity.LEFT
        }
    }
    }
}
