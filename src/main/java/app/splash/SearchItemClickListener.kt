/*
 * Handles taps in the main fragment's list, reading the item at the tapped position from
 * mainList's adapter rather than from the parent argument. Adult items are held behind a PIN
 * dialog, exact "itv" items start live playback, and any other item opens that position's menu
 * row.
 */
package app.splash

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import app.dialog.PinCodeDialogFragment
import app.sbox.leanback.trezorx.PlayerActivity
import app.sbox.leanback.trezorx.SboxApplication
import org.json.JSONObject

class SearchItemClickListener (

    private val fragment: MainFragment

) : AdapterView.OnItemClickListener {

    override fun onItemClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {

        val item = fragment.mainList.adapter.getItem(position) as JSONObject

        var adult = false
        try{
            // A missing or non-boolean isAdult counts as not adult.
            adult = item.getBoolean("isAdult")
        }catch (e: Exception){}

        if(adult){

            // The click stops here. Any further handling is left to the callback, which is given
            // the fragment and the position.
            val callback = ChannelToggleCallback(fragment, position)
            val pinDialog = PinCodeDialogFragment()
            pinDialog.callback = callback
            pinDialog.showIn(fragment.requireActivity().supportFragmentManager)

            return
        }

        val type = try {
            if (item.isNull("type")) "" else item.getString("type")
        }catch (e: Exception){ "" }

        // Unlike the search result listener, this comparison is case-sensitive, and only isLive is
        // sent, with no chId.
        if(type == "itv"){

            val intent = Intent(
                SboxApplication.appContext,
                PlayerActivity::class.java
            )
            intent.putExtra("isLive", true)
            fragment.startActivity(intent)

        }else {
            fragment.showMenuRow(position, false)
        }
    }

}
