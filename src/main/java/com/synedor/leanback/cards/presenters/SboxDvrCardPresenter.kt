/*
 * Shows a recording, given as a JSONObject, on a leanback BaseCardView built from the
 * sbox_dvr_card layout. createCardView builds the focusable card once, and bindCard fills in its
 * title, start time and duration labels each time data is bound. Selection is drawn by
 * updateSelectedState. The card's overridden setSelected calls it before passing the state on, and
 * createCardView calls it once so that new cards start unselected.
 */
package com.synedor.leanback.cards.presenters

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.leanback.widget.BaseCardView

import app.sbox.leanback.trezorx.R

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

import presenter.BaseCardPresenter
import androidx.core.content.ContextCompat

/**
 * Card presenter for SBOX recording (DVR) cards.
 * Shows recording name, start time (e.g. " 21:30 ") and duration.
 */
class SboxDvrCardPresenter(
    context: Context,
    @JvmField val keyListener: View.OnKeyListener?
) : BaseCardPresenter<BaseCardView>(context) {

    override fun bindCard(card: JSONObject?, view: BaseCardView) {
        // Keeps the bound JSON on the view, replacing whatever an earlier binding stored there.
        view.tag = card

        // Title: card.title, falling back to card.name
        val titleView = view.findViewById<TextView>(R.id.title_text)
        // isNull is true both for a missing key and for a JSON null, so either case falls through
        // to the next lookup; the try turns a null card into a null title.
        var title = try { if (!card!!.isNull("title")) card.getString("title") else null } catch (e: Exception) { null }
        if (title.isNullOrEmpty()) title = try { if (!card!!.isNull("name")) card.getString("name") else null } catch (e: Exception) { null }
        if (title.isNullOrEmpty()) title = try { if (!card!!.isNull("name")) card.getString("name") else null } catch (e: Exception) { null }
        titleView.text = title

        // Start time, formatted as " HH:mm "
        val startDateView = view.findViewById<TextView>(R.id.startDateLbl)
        // card must be non-null from here on, because this !! is outside any try; a non-numeric
        // startUtcMs also throws here, since this parse is not guarded.
        val startDateText = if (card!!.has("startUtcMs")) {
            val startUtcMs = card.getString("startUtcMs").toLong()
            // SimpleDateFormat uses the device's default time zone, so the epoch milliseconds are
            // shown as local wall-clock time.
            SimpleDateFormat(" HH:mm ").format(Date(startUtcMs))
        } else ""
        if (startDateText.isNotEmpty()) {
            startDateView.text = startDateText
            startDateView.visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so the label takes no space when there is no start time.
            startDateView.visibility = View.GONE
        }

        // Duration: endUtcMs - startUtcMs, shown as "Hh Mm" or "Mm"
        val durationLbl = view.findViewById<TextView>(R.id.durationLbl)
        // Duration is only attempted when startUtcMs exists. A missing or non-numeric endUtcMs
        // throws inside the try and leaves the label empty.
        durationLbl.text = null
        if (card.has("startUtcMs")) {
            try {
                val endMs = card.getString("endUtcMs").toLong()
                val startMs = card.getString("startUtcMs").toLong()
                val durationMs = endMs - startMs
                // Integer division truncates: 5,430,000 ms gives 90 minutes, then 1 hour and 30
                // minutes, shown as "1h 30m"; 59,999 ms gives 0 and leaves the label empty.
                val diffMins = durationMs / 60000
                if (diffMins > 0) {
                    val hrs = diffMins / 60
                    val mins = diffMins % 60
                    durationLbl.text = if (hrs > 0) String.format("%dh %dm", hrs, mins) else String.format("%dm", mins)
                } else {
                    // This covers an end time at or before the start, or a recording shorter than
                    // one minute.
                    durationLbl.text = null
                }
            } catch (e: Exception) {}
        }
    }

    override fun createCardView(): BaseCardView {
        ContextCompat.getColor(context, R.color.transparency)
        ContextCompat.getColor(context, R.color.white)
        // The anonymous subclass lets leanback's selection changes restyle the card through
        // updateSelectedState.
        val cardView = object : BaseCardView(context, null, R.style.SideInfoCardStyle) {
            override fun setSelected(selected: Boolean) {
                updateSelectedState(this, selected)
                super.setSelected(selected)
            }
        }
        LayoutInflater.from(context)
        cardView.isFocusable = true
        // Inflating with a null parent means the layout root's layout_* attributes are not
        // applied, and addView gives the root default layout params.
        cardView.addView(LayoutInflater.from(context).inflate(R.layout.sbox_dvr_card, null))
        cardView.background = ColorDrawable(context.resources.getColor(R.color.transparency))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // View.setForeground exists only from API 23, hence the version check.
            cardView.foreground = ColorDrawable(context.resources.getColor(R.color.transparency))
        }
        keyListener?.let { cardView.setOnKeyListener(it) }
        // Puts every new card into the unselected look before it is first shown.
        updateSelectedState(cardView, false)
        return cardView
    }

    /**
     * Expects the card_view and overlayView ids inside the inflated layout; a selected card gets
     * elevation 4 with the overlay hidden, and an unselected one gets elevation 0 with the overlay
     * shown.
     */
    fun updateSelectedState(view: BaseCardView, selected: Boolean) {
        val cardView = view.findViewById<CardView>(R.id.card_view)
        val overlayView = view.findViewById<View>(R.id.overlayView)
        if (selected) {
            cardView.cardElevation = 4f
            overlayView.visibility = View.GONE
        } else {
            cardView.cardElevation = 0f
            overlayView.visibility = View.VISIBLE
        }
    }
}
