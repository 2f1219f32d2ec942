/*
 * Builds and fills leanback cards for user profiles, including an add-profile entry, from JSON.
 * createCardView inflates the profile layout into a focusable card whose setSelected hook fades
 * unselected cards. On selection the hook rebinds from the JSON in the view's tag and shows the
 * owning fragment's key-help label when the profile has expired. bindProfile, reached through
 * bindCard or that hook, stores the JSON as the tag, sets the name and icon, greys out every
 * profile except the catalog's current one, and writes a coloured expiry or activation-code label.
 * A first bind must set the tag before selection can refresh anything.
 */
package com.synedor.leanback.cards.presenters

import android.content.Context
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.PorterDuff
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.BaseCardView
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.ui.ProfileFragment
import app.channels.ContentsManager
import com.bumptech.glide.Glide
import org.json.JSONObject
import presenter.BaseCardPresenter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SboxProfileCardPresenter(context: Context, val keyListener: View.OnKeyListener?) : BaseCardPresenter<BaseCardView>(context) {

    override fun createCardView(): BaseCardView {
        ContextCompat.getColor(context, R.color.transparency)
        ContextCompat.getColor(context, R.color.white)

        val mCardView = object : BaseCardView(context, null, R.style.SideInfoCardStyle) {
            override fun setSelected(selected: Boolean) {
                val iconView = findViewById<View>(R.id.iconView)
                val lblTitle = findViewById<TextView>(R.id.title_text)
                val lblExpiry = findViewById<TextView>(R.id.expiryDateLbl)
                if(selected){
                    lblTitle.alpha = 1.0f
                    lblExpiry.alpha = 1.0f
                    iconView.alpha = 1.0f
                    // Rebinding on selection refreshes the tint and expiry text against the
                    // current time and current profile; an unset tag makes the cast throw, and the
                    // step is skipped.
                    try{
                        bindProfile(this@SboxProfileCardPresenter.context, tag as JSONObject, this)
                    }catch(err: Exception){

                    }
                    try{
                        val obj = tag as JSONObject
                        // An add card is never treated as expired; a missing isAdd reads as false.
                        val isAdd = try{obj.getBoolean("isAdd")}catch(err:Exception){false}
                        // expire_date is in seconds; multiplying by 1000 gives milliseconds to
                        // compare with Date().time.
                        val expiryTime = obj.getLong("expire_date") * 1000L
                        // The JSON must carry the fragment under the key fragmanet; if it is
                        // absent or of another type, the cast throws and the label keeps its
                        // visibility.
                        val isExpired = Date().time >= expiryTime && !isAdd
                        (obj.get("fragmanet") as ProfileFragment).keyHelpLabel.visibility = if(isExpired) View.VISIBLE else View.GONE
                    }catch(err:Exception){

                    }
                }else{
                    // Unselected cards fade the title, expiry label and icon to half opacity.
                    lblTitle.alpha = 0.5f
                    lblExpiry.alpha = 0.5f
                    iconView.alpha = 0.5f
                }
                super.setSelected(selected)
            }
        }

        mCardView.isFocusable = true
        mCardView.addView(LayoutInflater.from(context).inflate(R.layout.sbox_profile_card, null))
        keyListener?.let { mCardView.setOnKeyListener(it) }
        return mCardView
    }


    companion object {
        @JvmStatic
        fun bindProfile(context: Context, `object`: JSONObject, view: BaseCardView){
            // The tag is stored first so setSelected can rebind and read the expiry from the same
            // object.
            view!!.tag = `object`
            val title_text = view!!.findViewById<TextView>(R.id.title_text)
            // getString throws when profile_name is missing, which ends the bind before any other
            // view is touched.
            val obj_profileName = `object`.getString("profile_name")
            title_text.text = obj_profileName

            val expiryDateLbl = view!!.findViewById<TextView>(R.id.expiryDateLbl)
            val iconView = view!!.findViewById<ImageView>(R.id.iconView)
            val isAdd = try{`object`.getBoolean("isAdd")}catch(err:Exception){false}
            var icon = ""
            // Add cards get a fixed background icon and no expiry label, and their icon string
            // stays empty.
            if(isAdd){
                iconView.setBackgroundResource(R.drawable.ic_baseline_person_add_w)
                expiryDateLbl.visibility = View.GONE
            }else{
                try {
                    val style = `object`.getJSONObject("style")
                    // A missing style object or a null logo leaves the icon empty, which selects
                    // the bundled person image.
                    icon = try{ if(!style.isNull("logo")) style.getString("logo") else "" }catch(err:Exception){ "" }
                }catch(err:Exception){

                }
                if(icon.isEmpty()){
                    iconView.setImageResource(R.drawable.ic_baseline_person_w)
                }else{
                    try{
                        // The bundled person image shows while the logo loads.
                        Glide.with(context).load(icon).placeholder(R.drawable.ic_baseline_person_w).into(iconView)
                    }catch(err:Exception){

                    }
                }
                expiryDateLbl.visibility = View.VISIBLE
            }

            // Any exception in this block, such as a missing second_key or expire_date, leaves the
            // tint and expiry text as they were.
            try {
                // Both ids are compared as strings ignoring case, so a numeric second_key on the
                // card can match the catalog's int; a catalog without second_key counts as 0.
                val profileId = `object`.get("second_key").toString()
                val catalog = ContentsManager.getInstance().catalog
                val curProfileId = try{ catalog.getInt("second_key") }catch(err:Exception){ 0 }
                // The active profile keeps its colours, the others are shown greyed out
                if(profileId.equals(curProfileId.toString(), true)) {
                    // The current profile gets a fixed tint only on the bundled icon; a loaded
                    // logo keeps its own colours.
                    if (icon.isEmpty()) {
                        iconView.setColorFilter(Color.parseColor("#51AAFF"), PorterDuff.Mode.SRC_ATOP)
                    }else{
                        iconView.colorFilter = null
                    }
                } else {
                    // Saturation 0 renders the icon in greyscale for every profile that is not
                    // current.
                    val matrix = ColorMatrix().apply { setSaturation(0f) }
                    iconView.colorFilter = ColorMatrixColorFilter(matrix)
                }

                val expiryDate: Long = `object`.getLong("expire_date") * 1000
                val cal = Calendar.getInstance()
                cal.time = Date()
                // cal is now plus 7 days, the cut-off for the near-expiry colour.
                cal.add(Calendar.DATE, 7)
                val expDateStr = SimpleDateFormat("MMM dd, yyyy HH:mm").format(expiryDate)
                // Past expiry, the label shows the expired text and the activation code
                // upper-cased in the default locale, or NONE when active_code is missing or null.
                if(expiryDate < Date().time){
                    val code = (try{ if(!`object`.isNull("active_code")) `object`.getString("active_code") else "None" }catch(err:Exception){"None"}).uppercase(
                       Locale.getDefault())
                    expiryDateLbl.text = Html.fromHtml("<font color=\"#FF0000\">"+ SboxApplication.appContext.resources.getString(R.string.expired) + "</font><br>" + SboxApplication.appContext.resources.getString(R.string.code) + " : <font color=\"#FFD600\">" + code + "</font>")
                }else{
                    // A profile expiring in 3 days falls before the 7-day mark and takes the first
                    // colour; one expiring in 30 days takes the second.
                    val dateColor = if(expiryDate < cal.time.time) "#FF6D00" else "#64DD17"
                    expiryDateLbl.text = Html.fromHtml(SboxApplication.appContext.getString(R.string.expiry_date) + " : <br><font color=\"${dateColor}\">$expDateStr</font>")
                }
            }catch(err:Exception){

            }
        }
    }

    /**
     * Delegates so the presenter and the selection hook share one binding path.
     */
    override fun bindCard(`object`: JSONObject, view: BaseCardView) {
        bindProfile(context, `object`, view)
    }

}
