/*
 * Shows the fragment's DVR indicator when the newly selected grid channel has hasArchive set to
 * true and hides it otherwise, then refreshes the fragment's position info.
 */
package app.splash

import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.OnChildSelectedListener
import app.channels2.ChannelListAdapter

class ChannelArchiveVisibilityListener(val fragment: LiveChannelFragment) :
    OnChildSelectedListener {
    override fun onChildSelected(row: ViewGroup?, view: View?, position: Int, id: Long) {
        try {
            val usedAdapter = fragment.chGridView.adapter as ChannelListAdapter
            val channel = usedAdapter.filterChs[position]
            // A missing or non-boolean hasArchive counts as no archive, and any other failure,
            // such as a position outside filterChs, also hides the indicator.
            val hasArchive = try {
                channel.getBoolean("hasArchive")
            } catch (e: Exception) {
                false
            }
            if (hasArchive) {
                fragment.showDvrView.visibility = View.VISIBLE
            } else {
                fragment.showDvrView.visibility = View.INVISIBLE
            }
        } catch (e: Exception) {
            fragment.showDvrView.visibility = View.INVISIBLE
        }
        fragment.updatePosInfo()
    }
}
