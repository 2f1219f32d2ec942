/*
 * Shows sports events, given as JSONObjects, on leanback cards built from the sbox_event_b_card
 * layout. bindCard hands all the work to the static populateCard, so any BaseCardView holding that
 * layout can be filled the same way, including from Java through @JvmStatic. populateCard sets the
 * title, the start date with a live or upcoming overlay judged against the current clock, and the
 * league label. It then sets favourite, lock and alarm badges from the ContentsManager and
 * AlarmManager singletons, the main image (its URL converted through SboxNative, then loaded by
 * Glide) and two team logos. Selection styling goes through updateSelectedState, which the card's
 * overridden setSelected calls and which createCardView applies once at creation.
 */
package com.synedor.leanback.cards.presenters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.leanback.widget.BaseCardView

import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.manager.AlarmManager
import app.channels.ContentsManager
import handlers.NativeRequestKt

import com.bumptech.glide.Glide
import com.synedor.leanback.utils.SboxNative
import com.synedor.leanback.widget.OutlineTextView

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

import presenter.BaseCardPresenter
import androidx.core.content.ContextCompat

/**
 * Card presenter for SBOX event "B" cards.
 * Used for live/upcoming sport events.
 */
class SboxEventBCardPresenter(
    context: Context,
    @JvmField val keyListener: View.OnKeyListener?
) : BaseCardPresenter<BaseCardView>(context) {

    override fun bindCard(card: JSONObject?, view: BaseCardView) {
        // All binding logic lives in populateCard so that it can run without a presenter instance.
        populateCard(context, card, view)
    }

    override fun createCardView(): BaseCardView {
        ContextCompat.getColor(context, R.color.transparency)
        ContextCompat.getColor(context, R.color.white)
        // The overridden setSelected routes leanback's selection changes into updateSelectedState
        // before the base class handles them.
        val cardView = object : BaseCardView(context, null, R.style.SideInfoCardStyle) {
            override fun setSelected(selected: Boolean) {
                updateSelectedState(this, selected)
                super.setSelected(selected)
            }
        }
        LayoutInflater.from(context)
        cardView.isFocusable = true
        // Inflated with a null parent, so the root's layout_* attributes are dropped and addView
        // supplies default params.
        cardView.addView(LayoutInflater.from(context).inflate(R.layout.sbox_event_b_card, null))
        cardView.background = ColorDrawable(context.resources.getColor(R.color.transparency))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // View.setForeground is only available from API 23.
            cardView.foreground = ColorDrawable(context.resources.getColor(R.color.transparency))
        }

        // A key listener is attached only when one was passed to the constructor.
        keyListener?.let { cardView.setOnKeyListener(it) }
        // New cards start in the unselected look.
        updateSelectedState(cardView, false)
        return cardView
    }

    /**
     * Besides elevation and the overlay, this fades the title to 0.4 alpha when the card is not
     * selected and restores full opacity when it is.
     */
    fun updateSelectedState(view: BaseCardView, selected: Boolean) {
        val cardView = view.findViewById<CardView>(R.id.card_view)
        val overlayView = view.findViewById<View>(R.id.overlayView)
        val titleView = view.findViewById<TextView>(R.id.title_text)
        if (selected) {
            cardView.cardElevation = 4f
            titleView.alpha = 1f
            overlayView.visibility = View.GONE
        } else {
            cardView.cardElevation = 0f
            titleView.alpha = 0.4f
            overlayView.visibility = View.VISIBLE
        }
    }

    companion object {
        @JvmStatic
        fun populateCard(context: Context, card: JSONObject?, view: BaseCardView) {
            // Stores the bound JSON on the view, replacing the value from any earlier binding.
            view.tag = card

            val titleView = view.findViewById<TextView>(R.id.title_text)
            // Title lookup order is name, then title, then label; a missing, null or empty value
            // falls through to the next key, and if all three fail the text becomes null.
            var title = try { if (!card!!.isNull("name")) card.getString("name") else null } catch (e: Exception) { null }
            if (title.isNullOrEmpty()) title = try { if (!card!!.isNull("title")) card.getString("title") else null } catch (e: Exception) { null }
            if (title.isNullOrEmpty()) title = try { if (!card!!.isNull("label")) card.getString("label") else null } catch (e: Exception) { null }
            titleView.text = title

            val liveOverlay = view.findViewById<View>(R.id.liveOverlay)
            val upcommingOverlay = view.findViewById<View>(R.id.upcommingOverlay)

            val startDateView = view.findViewById<TextView>(R.id.startDateLbl)
            // card must be non-null here, because this !! is outside any try.
            val startDateText = if (card!!.has("startUtcMs")) {
                // get().toString() accepts the start time as either a JSON number or a numeric
                // string; anything unparseable becomes 0L, which is always before now, so such a
                // card is shown as live.
                val startUtcMs = card.get("startUtcMs").toString().toLongOrNull() ?: 0L
                val date = SimpleDateFormat(" HH:mm | dd/MM/yyyy ").format(Date(startUtcMs))
                // Status is judged against the clock at bind time and only changes when the card
                // is bound again; a start exactly equal to now counts as upcoming.
                if (startUtcMs < Date().time) {
                    liveOverlay.visibility = View.VISIBLE
                    upcommingOverlay.visibility = View.GONE
                } else {
                    liveOverlay.visibility = View.GONE
                    upcommingOverlay.visibility = View.VISIBLE
                }
                date
            } else ""
            if (startDateText.isNotEmpty()) {
                startDateView.text = startDateText
                startDateView.visibility = View.VISIBLE
            } else {
                // Without a start time both overlays are hidden as well, so neither live nor
                // upcoming is claimed.
                startDateView.visibility = View.GONE
                liveOverlay.visibility = View.GONE
                upcommingOverlay.visibility = View.GONE
            }

            val evtLeagueView = view.findViewById<OutlineTextView>(R.id.evtLeagueLbl)
            // rem wins if it is non-empty, even when it is only whitespace; only the event_league
            // fallback is trimmed, so "  Cup " becomes "Cup".
            var evtLeague = try { if (!card.isNull("rem")) card.getString("rem") else "" } catch (e: Exception) { "" }
            if (evtLeague.isEmpty()) {
                val eventLeague = try { if (!card.isNull("event_league")) card.getString("event_league") else "" } catch (e: Exception) { "" }
                evtLeague = eventLeague.trim().toString()
            }
            if (evtLeague.isEmpty()) {
                evtLeagueView.visibility = View.GONE
            } else {
                evtLeagueView.text = evtLeague
                // Fixed white text with a 2-pixel black outline at 0.8 alpha.
                evtLeagueView.setTextColor(Color.WHITE)
                evtLeagueView.setStrokeColor(Color.BLACK)
                evtLeagueView.setStrokeWidth(2f)
                evtLeagueView.visibility = View.VISIBLE
                evtLeagueView.alpha = 0.8f
            }

            val favImg = view.findViewById<ImageView>(R.id.favImg)
            // Each badge sets its visibility in both branches, so a reused view never keeps the
            // previous card's badge.
            if (ContentsManager.getInstance().isFavorite(card)) {
                favImg.visibility = View.VISIBLE
            } else {
                favImg.visibility = View.GONE
            }

            val lockImg = view.findViewById<ImageView>(R.id.lockImg)
            if (ContentsManager.getInstance().isLocked(card)) {
                lockImg.visibility = View.VISIBLE
            } else {
                lockImg.visibility = View.GONE
            }

            val alarmImg = view.findViewById<ImageView>(R.id.alarmImg)
            if (AlarmManager.instance.isScheduled(card)) {
                alarmImg.visibility = View.VISIBLE
            } else {
                alarmImg.visibility = View.GONE
            }

            val imageView = view.findViewById<ImageView>(R.id.main_image)
            // The placeholder resource id comes from iconResId; a missing or non-integer value
            // gives 0.
            val placeHolder = try { card.getInt("iconResId") } catch (e: Exception) { 0 }
            // bgImg is preferred over icon; null and empty values fall through.
            var icon = try { if (!card.isNull("bgImg")) card.getString("bgImg") else null } catch (e: Exception) { null }
            if (icon.isNullOrEmpty()) icon = try { if (!card.isNull("icon")) card.getString("icon") else null } catch (e: Exception) { null }
            if (!icon.isNullOrEmpty()) {
                // Convert the thumbnail URL via SboxNative before loading it
                val convertIconReq = JSONObject().apply {
                    put("function", "omni.converThumbUrl")
                    put("url", icon)
                }
                val converedIcon = NativeRequestKt.sendRequest(convertIconReq, "json.toString()", SboxNative.getInstance())
                // Glide errors are caught so the rest of the card still binds; the placeholder is
                // used both while loading and when loading fails.
                try { Glide.with(context).load(converedIcon).placeholder(placeHolder).error(placeHolder).into(imageView) } catch (e: Exception) {}
            } else if (placeHolder != 0) {
                // With no image URL, the placeholder is set directly if one exists; with neither,
                // the ImageView is left as it was.
                imageView.setImageResource(placeHolder)
            }

            // The team logo comes from the top-level team1Icon field, or else from team1.icon; any
            // failure leaves it empty, and the view is then hidden.
            var team1Icon = try { if (!card.isNull("team1Icon")) card.getString("team1Icon") else "" } catch (e: Exception) { "" }
            if (team1Icon.isEmpty()) team1Icon = try { card.getJSONObject("team1").getString("icon") } catch (e: Exception) { "" }
            val team1ImgView = view.findViewById<ImageView>(R.id.team1Img)
            if (team1Icon.isNotEmpty()) {
                // Team logos are loaded as given, without the native URL conversion used for the
                // main image.
                Glide.with(context).load(team1Icon).into(team1ImgView)
                team1ImgView.visibility = View.VISIBLE
            } else {
                team1ImgView.visibility = View.GONE
            }

            var team2Icon = try { if (!card.isNull("team2Icon")) card.getString("team2Icon") else "" } catch (e: Exception) { "" }
            // team2 uses the same two-step lookup as team1: team2Icon first, then team2.icon.
            if (team2Icon.isEmpty()) team2Icon = try { card.getJSONObject("team2").getString("icon") } catch (e: Exception) { "" }
            val team2ImgView = view.findViewById<ImageView>(R.id.team2Img)
            if (team2Icon.isNotEmpty()) {
                Glide.with(context).load(team2Icon).into(team2ImgView)
                team2ImgView.visibility = View.VISIBLE
            } else {
                team2ImgView.visibility = View.GONE
            }
        }
    }
}
