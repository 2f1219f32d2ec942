/*
 * Builds and fills leanback poster cards from JSON items. createCardView inflates the poster
 * layout into a focusable BaseCardView whose setSelected hook calls updateFocusState, which dims
 * or highlights the card. When the card is focused, updateFocusState also redraws the
 * watch-progress ring from the JSON held in the view's tag. bindCard records each view under a key
 * derived from the item, then hands off to the static companion bindCard, which stores the item as
 * the tag and sets the title, badge icons, progress and image. A card must be bound before a
 * focused redraw can show progress; until then the ring is hidden.
 */
package com.synedor.leanback.cards.presenters

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.BaseCardView
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.manager.AlarmManager
import app.channels.ContentsManager
import app.channels.PlayDataManager
import com.bumptech.glide.Glide
import com.synedor.leanback.widget.CircleProgressBar
import org.json.JSONObject
import presenter.BaseCardPresenter

class SboxPosterCardPresenter(context: Context, val keyListener: View.OnKeyListener?) : BaseCardPresenter<BaseCardView>(context) {
    /**
     * Holds the last view bound for each item key, as built in bindCard; a later bind with the
     * same key replaces the entry.
     */
    val cardsByKey = HashMap<String, BaseCardView>()
    /**
     * Both colours hold -1 until createCardView first runs and reads them from resources.
     */
    var watchedColor: Int = -1
    var unwatchedColor: Int = -1

    override fun createCardView(): BaseCardView {
        ContextCompat.getColor(context, R.color.transparency)
        ContextCompat.getColor(context, R.color.white)
        // Focused cards draw the progress ring in watchedColor and unfocused ones in
        // unwatchedColor; see updateFocusState.
        watchedColor = ContextCompat.getColor(context, R.color.poster_watched_sel)
        unwatchedColor = ContextCompat.getColor(context, R.color.white)
        val mCardView = object : BaseCardView(context, null, R.style.SideInfoCardStyle) {
            // Selection changes restyle the inner views before the base class handles the new
            // state.
            override fun setSelected(selected: Boolean) {
                updateFocusState(this, selected)
                super.setSelected(selected)
            }
        }
        LayoutInflater.from(context)
        mCardView.isFocusable = true
        mCardView.addView(LayoutInflater.from(context).inflate(R.layout.sbox_poster_card, null))
        // The background is transparent, and on API 23 and up, where View.foreground exists, so is
        // the foreground.
        mCardView.background = ColorDrawable(context.resources.getColor(R.color.transparency))
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mCardView.foreground = ColorDrawable(context.resources.getColor(R.color.transparency))
        }
        keyListener?.let { mCardView.setOnKeyListener(it) }
        // The card starts unfocused; this branch does not read the tag, which is still unset
        // before the first bind.
        updateFocusState(mCardView, false)
        return mCardView
    }

    /**
     * If the id is missing, the key step is skipped, but the card is still bound below.
     */
    override fun bindCard(`object`: JSONObject, view: BaseCardView) {
        try{
            val id = `object`.getString("id")
            // A missing or null type falls back to an empty string, which gives a plain id key.
            val type = try{ if(!`object`.isNull("type")) `object`.getString("type") else "" }catch (err:Exception){ "" }
            // Episodes share the show's id, so the episode number makes the key unique
            val key = if(type.equals("episode", true)){
                "${id}:${`object`.get("epNum")}"
            }else{
                // For id "42" with type "episode" and epNum 3 the key is "42:3"; any other type
                // keeps just "42".
                id
            }
            this.cardsByKey.put(key, view)
        }catch(err:Exception){

        }
        bindCard(context, `object`, view)
    }

    /**
     * Applies focused or unfocused styling to the card's inner views; only the focused branch
     * recomputes progress from the bound JSON.
     */
    fun updateFocusState(rootView: BaseCardView, hasFocus: Boolean) {
        val cardView = rootView.findViewById<CardView>(R.id.card_view)
        val overlayView = rootView.findViewById<View>(R.id.overlayView)
        val lblTitle = rootView.findViewById<TextView>(R.id.title_text)
        val prog = cardView!!.findViewById<CircleProgressBar>(R.id.watched_prog_bar)
        if (hasFocus) {
            cardView!!.cardElevation = 4f
            lblTitle.alpha = 1.0f
            prog.color = watchedColor
            overlayView!!.visibility = View.GONE
            val progView = rootView.findViewById<ViewGroup>(R.id.watched_prog_view)
            val progBar = rootView.findViewById<CircleProgressBar>(R.id.watched_prog_bar)
            try {
                // A null tag fails the cast here and lands in the catch, which hides the progress
                // view.
                val playData = PlayDataManager.instance.resolvePlayData(rootView.tag as JSONObject, false)
                // Progress is p over d as a percentage: p=1200 and d=4800 give 25.0. A missing p
                // or d throws and hides the ring.
                progBar!!.progress = (playData.getLong("p").toDouble() / playData.getLong("d") * 100.0f).toFloat()
                progView!!.visibility  = View.VISIBLE
            }catch(err: Exception){
                progView!!.visibility  = View.GONE
            }
        } else {
            cardView!!.cardElevation = 0f
            // Unfocused cards fade the title to 40% opacity and show the overlay.
            lblTitle.alpha = 0.4f
            prog.color = unwatchedColor
            overlayView!!.visibility = View.VISIBLE
        }
    }

    companion object {
        @JvmStatic
        fun bindCard(context: Context, card: JSONObject, view: BaseCardView){
            // The tag is what updateFocusState reads back when the card gains focus.
            view!!.tag = card
            val title_text = view!!.findViewById<TextView>(R.id.title_text)
            // The title falls back from title to name to label; a key that is missing, null or
            // empty moves on to the next, ending at an empty string.
            val title = (try{ if(!card.isNull("title")) card.getString("title") else "" }catch (err:Exception){ "" })
                .ifEmpty { try{ if(!card.isNull("name")) card.getString("name") else "" }catch (err:Exception){ "" } }
                .ifEmpty { try{ if(!card.isNull("label")) card.getString("label") else "" }catch (err:Exception){ "" } }
            title_text.text = title
            // Each badge is set in both directions, so a reused view never keeps the previous
            // item's icon.
            if(ContentsManager.getInstance().isFavorite(card)){
                val img = view!!.findViewById<ImageView>(R.id.favImg)
                img.visibility = View.VISIBLE
            }else{
                val img = view!!.findViewById<ImageView>(R.id.favImg)
                img.visibility = View.GONE
            }

            if(ContentsManager.getInstance().isLocked(card)){
                val img = view!!.findViewById<ImageView>(R.id.lockImg)
                img.visibility = View.VISIBLE
            }else{
                val img = view!!.findViewById<ImageView>(R.id.lockImg)
                img.visibility = View.GONE
            }

            if(AlarmManager.getInstance().isScheduled(card)){
                val img = view!!.findViewById<ImageView>(R.id.alarmImg)
                img.visibility = View.VISIBLE
            }else{
                val img = view!!.findViewById<ImageView>(R.id.alarmImg)
                img.visibility = View.GONE
            }

            val progView = view!!.findViewById<ViewGroup>(R.id.watched_prog_view)
            val progBar = view!!.findViewById<CircleProgressBar>(R.id.watched_prog_bar)
            val lblProg = view!!.findViewById<TextView>(R.id.watched_prog_bar_lbl)
            progBar!!.setProgressTextView(lblProg)
            // This call sits outside the try, so only a missing p or d is turned into a hidden
            // ring.
            val playData = PlayDataManager.instance.resolvePlayData(card, false)
            try {
                progBar!!.progress = (playData.getLong("p").toDouble() / playData.getLong("d") * 100.0f).toFloat()
                progView!!.visibility  = View.VISIBLE
            }catch(err: Exception){
                progView!!.visibility  = View.GONE
            }

            val mainImage = view!!.findViewById<ImageView>(R.id.main_image)
            // The image URL prefers icon, then thumb; when both are empty the image is cleared.
            val icon = (try{ if(!card.isNull("icon")) card.getString("icon") else "" }catch (err:Exception){ "" })
                .ifEmpty { try{ if(!card.isNull("thumb")) card.getString("thumb") else "" }catch (err:Exception){ "" } }
            if(icon!=null && icon.isNotEmpty()){
                try {
                    // Any exception from starting the Glide load is swallowed, which leaves the
                    // image view as it was.
                    Glide.with(context).load(icon).into(mainImage)
                }catch(err:Exception){

                }
            }else{
                mainImage.setImageDrawable(null)
            }
        }
    }

}
