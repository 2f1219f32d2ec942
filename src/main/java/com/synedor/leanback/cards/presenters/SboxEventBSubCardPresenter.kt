/*
 * Builds and binds leanback cards for a scheduled event from a JSONObject. Each card gets a title,
 * a start-time label with a live or upcoming overlay, a remark line, an alarm marker, a main image
 * and two team icons. createCardView inflates the layout once per card view, and bind runs for
 * each item and reads every field again. Because bound views are reused, most branches set
 * visibility both ways. Focus styling lives in updateFocusState, which the card's setSelected
 * override calls before the base class handles selection. bind sits in a companion object, so it
 * works on any view inflated from the same layout without a presenter instance.
 */
package com.synedor.leanback.cards.presenters

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.leanback.widget.BaseCardView
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.manager.AlarmManager
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.synedor.leanback.utils.SboxNative
import handlers.NativeRequestKt
import presenter.BaseCardPresenter
import org.json.JSONObject
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import storage.JsonUtils

class SboxEventBSubCardPresenter(context: Context, val keyListener:View.OnKeyListener?) : BaseCardPresenter<BaseCardView>(context) {
    override fun bindCard(card: JSONObject, view: BaseCardView) {
        Binder.bind(context, card, view)
    }
    override fun createCardView(): BaseCardView {
        val cardUnselectedColor = ContextCompat.getColor(context, R.color.transparency)
        val cardSelectedColor = ContextCompat.getColor(context, R.color.white)

        // The anonymous subclass ties selection to styling: every selection change restyles the
        // card before BaseCardView processes it.
        val cardView =
            object : BaseCardView(context,
                null,
                R.style.SideInfoCardStyle) {
                override fun setSelected(selected: Boolean) {
                    updateFocusState(this, selected)
                    super.setSelected(selected)
                }
            }
        LayoutInflater.from(context)
        cardView.isFocusable = true
        val item_view: View =
            LayoutInflater.from(context).inflate(R.layout.sbox_event_b_sub_card, null)
        cardView.addView(item_view)
        cardView.background = ColorDrawable(context.resources.getColor(R.color.transparency))
        // View.setForeground only exists from API 23, so older devices get just the transparent
        // background.
        if (Build.VERSION.SDK_INT >= 23) cardView.foreground =
            ColorDrawable(context.resources.getColor(R.color.transparency))
        keyListener?.let {
            cardView.setOnKeyListener(keyListener)
        }
        // Applying the unselected style here means a new card starts dimmed, with its overlay
        // shown, before it ever receives focus.
        updateFocusState(cardView, false)
        return cardView
    }
    /**
     * A focused card gets elevation 4 on the inner CardView, a fully opaque title and no overlay.
     * An unfocused card lies flat, with the title at 40% alpha and the overlay covering it.
     */
    fun updateFocusState(cardView: BaseCardView, selected: Boolean) {
        val comp_view = cardView
        val comp_local = selected
        val overlayView = comp_view.findViewById<View>(R.id.overlayView)
        val titleText = comp_view.findViewById<TextView>(R.id.title_text)
        if (comp_local) {
            comp_view.findViewById<CardView>(R.id.card_view).cardElevation = 4f
            titleText.alpha = 1f
            overlayView.visibility = View.GONE
        } else {
            comp_view.findViewById<CardView>(R.id.card_view).cardElevation = 0f
            titleText.alpha = 0.40f
            overlayView.visibility = View.VISIBLE
        }
    }
    companion object Binder {
        fun bind(context:Context, card:JSONObject, view: BaseCardView) {
            // Storing the card as the view tag lets handlers that receive only the view recover
            // the bound JSON.
            view.tag = card
            val title_text = view.findViewById<View>(R.id.title_text) as TextView
            // The title falls back from name to title to label, moving on whenever the value read
            // is null or empty.
            var title = JsonUtils.reader.getString(card, "name", null)
            if (title == null || title.isEmpty()) {
                title = JsonUtils.reader.getString(card, "title", null)
            }
            if (title == null || title.isEmpty()) {
                title = JsonUtils.reader.getString(card, "label", null)
            }
            title_text.text = title
            val time_view = view.findViewById<View>(R.id.liveOverlay) as View
            val upcoming_overlay = view.findViewById<View>(R.id.upcommingOverlay) as View
            val startDateLbl = view.findViewById<View>(R.id.startDateLbl) as TextView
            var formattedDate = ""
            if (card.has("startUtcMs")) {
                // getString also returns JSON numbers as text, so startUtcMs may be stored either
                // as a number or as a numeric string of epoch milliseconds.
                val startUtcMs = card.getString("startUtcMs").toLong()
                // The pattern puts the date and the time on separate lines, so a started event
                // shows a two-line label.
                val startAtFormat: DateFormat = SimpleDateFormat("dd/MM/yyyy\nHH:mm")
                val startAt = Date(startUtcMs)
                formattedDate = startAtFormat.format(startAt)
                // Started events show the live overlay, future ones the upcoming overlay and a relative time
                if (startUtcMs < Date().time) {
                    time_view.visibility = View.VISIBLE
                    upcoming_overlay.visibility = View.GONE
                } else {
                    time_view.visibility = View.GONE
                    upcoming_overlay.visibility = View.VISIBLE
                    // With DAY_IN_MILLIS as the minimum resolution, the phrase counts days rather
                    // than hours or minutes. It becomes a third line under the time.
                    val dateString = DateUtils.getRelativeTimeSpanString(
                        startUtcMs,
                        System.currentTimeMillis(),
                        DateUtils.DAY_IN_MILLIS
                    )
                    formattedDate = "$formattedDate\n$dateString"
                }
            }
            // formattedDate is only empty when startUtcMs is absent. In that case the label and
            // both overlays are hidden.
            if (formattedDate.isNotEmpty()) {
                startDateLbl.text = formattedDate
                startDateLbl.visibility = View.VISIBLE
            } else {
                startDateLbl.visibility = View.GONE
                time_view.visibility = View.GONE
                upcoming_overlay.visibility = View.GONE
            }
            val extras_views = view.findViewById<View>(R.id.evtLeagueLbl) as TextView
            // When the reader returns an empty string, which is also the default given here, the
            // remark line is hidden.
            val extras = JsonUtils.reader.getString(card, "rem", "")
            if (extras!!.isEmpty()) {
                extras_views.visibility = View.GONE
            } else {
                extras_views.text = extras
                extras_views.visibility = View.VISIBLE
            }
            val alarmView = view.findViewById<View>(R.id.alarmImg) as ImageView
            // The alarm image follows isScheduled for the whole card object and is hidden
            // otherwise.
            val alarmset = AlarmManager.getInstance().isScheduled(card)
            if (alarmset) {
                alarmView.visibility = View.VISIBLE
            } else {
                alarmView.visibility = View.GONE
            }
            val imageView = view.findViewById<View>(R.id.main_image) as ImageView
            // An iconResId of 0 means no placeholder. If there is also no image URL, the view is
            // left untouched and keeps whatever it showed before.
            val placeHolder = JsonUtils.reader.getInt(card, "iconResId", 0)
            var imgUrl = JsonUtils.reader.getString(card, "bgImg", null)
            if (imgUrl.isNullOrEmpty()) {
                imgUrl = JsonUtils.reader.getString(card, "icon", null)
            }
            if (!imgUrl.isNullOrEmpty()) {
                // The native layer turns the image URL into a thumbnail URL
                val reindexrequest = JSONObject()
                reindexrequest.put("function", "omni.converThumbUrl")
                reindexrequest.put("url", imgUrl)
                val json = reindexrequest
                // Glide loads the response of this native request, not imgUrl itself.
                val response = NativeRequestKt.sendRequest(json, "json.toString()", SboxNative.getInstance())
                try {
                    // Exceptions from Glide are swallowed, so a failed image load does not stop
                    // the team icons from being bound.
                    Glide.with(context).load(response).placeholder(placeHolder)
                        .error(placeHolder).into(imageView)
                } catch (e: Exception) {
                }
            } else if (placeHolder != 0) {
                imageView.setImageResource(placeHolder)
            }
            var imagePath: String = ""
            // A missing team1 object or icon leaves imagePath empty, and the team image view is
            // then hidden.
            try {
                val team1 = card.getJSONObject("team1")
                imagePath = team1.getString("icon")

            } catch (e: Exception) {
            }
            run {
                val team1_icon = view.findViewById<View>(R.id.team1Img) as ImageView
                try {
                    if (imagePath.isEmpty()) {
                        team1_icon.visibility = View.GONE
                    } else {
                        team1_icon.visibility = View.VISIBLE
                        Glide.with(context).load(imagePath).into(team1_icon)
                    }
                } catch (ex: Exception) {
                }
            }
            // Resetting before reading team2 keeps a team1 icon from appearing in the team2 slot
            // when team2 has no icon.
            imagePath = ""
            try {
                val team2 = card.getJSONObject("team2")
                imagePath = team2.getString("icon")

            } catch (e: Exception) {
            }
            run {
                val team2_icon = view.findViewById<View>(R.id.team2Img) as ImageView
                try {
                    if (imagePath.isEmpty()) {
                        team2_icon.visibility = View.GONE
                    } else {
                        team2_icon.visibility = View.VISIBLE
                        Glide.with(context).load(imagePath).into(team2_icon)
                    }
                } catch (ex: Exception) {
                }
            }
        }
    }
}
