/*
 * Binds a focusable banner card showing a title and one landscape image, both chosen from a
 * JSONObject. createCardView loads the two colours and builds the view. bindCard then picks the
 * title, and picks the image according to the card's type. updateSelectionState runs once at
 * creation and again from the setSelected override, toggling the background colour and an overlay.
 */
package com.synedor.leanback.cards.presenters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.BaseCardView
import app.sbox.leanback.trezorx.R
import com.bumptech.glide.Glide
import androidx.core.content.ContextCompat
import presenter.BaseCardPresenter
import org.json.JSONObject

class SboxNBannerCardPresenter(context: Context, val keyListener:View.OnKeyListener?) : BaseCardPresenter<BaseCardView>(context) {
    /**
     * Both stay -1 until createCardView assigns them, and updateSelectionState reads them.
     */
    var selectedColor: Int = -1
    var unselectedColor: Int = -1

    override fun bindCard(card: JSONObject, view: BaseCardView) {
        view.tag = card
        val title_text = view.findViewById<View>(R.id.title_text) as TextView
        // Unlike the other presenters, the lookup order is title, then name, then label. Each is
        // skipped when it is missing, JSON null or empty.
        var title: String? = ""
        try {
            if (!card.isNull("title")) {
                title = card.getString("title")
            }
        } catch (ex: Exception) {
        }
        if (title.isNullOrEmpty()) {
            try {
                if (!card.isNull("name")) {
                    title = card.getString("name")
                }
            } catch (ex: Exception) {
            }
        }
        if (title.isNullOrEmpty()) {
            try {
                if (!card.isNull("label")) {
                    title = card.getString("label")
                }
            } catch (ex: Exception) {
            }
        }
        title_text.text = title
        var ptype: String = ""
        try {
            if (!card.isNull("type")) {
                ptype = card.getString("type")
            }
        } catch (ex: Exception) {
        }
        // Episodes use their moment still, other titles their box art
        var zkey = "boxarts"
        // For example, type episode reads interestingMoment._665x375, while any other type, or
        // none, reads boxarts._665x375.
        if (ptype == "episode")
            zkey = "interestingMoment"
        // A missing zkey object or _665x375 entry leaves imagePath empty before it is passed to
        // Glide.
        var imagePath = ""
        try {
            val thumbnails = card.getJSONObject(zkey)
            imagePath = thumbnails.getString("_665x375")
        } catch (ex: Exception) {
        }
        val imageView = view.findViewById<View>(R.id.main_image) as ImageView
        // Glide failures are swallowed, so the image step never throws out of bindCard.
        try {
            Glide.with(context).load(imagePath).into(imageView)
        } catch (ex: Exception) {
        }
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
            LayoutInflater.from(context).inflate(R.layout.sbox_n_banner_card, null)

        cardView.addView(item_view)
        keyListener?.let { cardView.setOnKeyListener(it) }
        updateSelectionState(cardView, false)
        return cardView
    }
    fun updateSelectionState(cardView: BaseCardView, isSelected: Boolean) {
        val backgroundcolor = if (isSelected) selectedColor else unselectedColor
        val overLayView = cardView.findViewById(R.id.overlayView) as View
        cardView.setBackgroundColor(backgroundcolor)
        (cardView.findViewById(R.id.info_field) as View).setBackgroundColor(unselectedColor)
        // The overlay is hidden while selected and shown otherwise, so unfocused banners carry the
        // overlay.
        if (isSelected)
            overLayView.visibility = View.GONE
        else
            overLayView.visibility = View.VISIBLE
    }
}
