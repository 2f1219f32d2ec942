/*
 * Handles the two buttons of the group filter screen in GroupSetFragment. Kind 0 sets every group
 * flag to true and redraws the visible labels. Any other kind applies the filter. If no flag is
 * true, it shows a message dialog. Otherwise it writes the flag map into the server config and
 * into ContentsManager, saves the config, reloads the channels and refreshes. Only when all of
 * those steps succeed does it report button 1 to the fragment's listener and dismiss the fragment.
 */
package app.splash

import android.view.View
import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.dialog.MessageDialogFragment
import app.channels.ChannelCatalog
import app.channels.ContentsManager
import app.channels2.CategoryViewHolder
import app.channels2.GroupAdapter
import app.channels2.NoOpClickListener
import app.resources.AppResources

/**
 * Kind 0 selects all groups, and any other value applies the filter.
 */
class GroupFilterClickListener(val fragment: GroupSetFragment, val kind: Int) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                // Select
                val ga = fragment.recyclerView.getAdapter() as GroupAdapter
                run {
                    val iter = ga.settings.keys()
                    while (iter.hasNext()) {
                        val k = iter.next()
                        ga.settings.put(k, true)
                    }
                }
                // This local shadows the fragment property for the rest of the branch, so from
                // here fragment means the channel fragment.
                val fragment = ga.channelFragment!!
                val recyclerView = fragment.recyclerView
                run {
                    var i = 0
                    val l = ga.groups.size
                    while (i < l) {
                        val cvh = recyclerView.findViewHolderForAdapterPosition(i) as? CategoryViewHolder
                        val group = ga.groups[i]
                        cvh?.bindLabel(group, false)
                        i += 1
                    }
                }
            }
            else -> {
                // Apply the selected groups as the channel filter
                val ga = fragment.recyclerView.getAdapter() as GroupAdapter

                var count = 0
                // For example, flags {a:true, b:false, c:true} give count 2 and the filter is
                // saved. If all flags are false, count is 0 and the message dialog is shown
                // instead.
                ga.settings.keys().forEach { k -> if (ga.settings.getBoolean(k)) count++ }
                var pass = false
                if (count == 0) {
                    // No Channel Packages selected
                    var appRes = AppResources.packageLabels
                    // The dialog uses the application context and packageLabels for its title and
                    // icon.
                    var d = MessageDialogFragment(SboxApplication.appContext, appRes.getAppNameResId(), R.string.err_msg_no_sel_ch_package, appRes.getAppIconResId())
                    d.addButton(R.string.yes, NoOpClickListener.INSTANCE)
                    // Throws if settingsActivity is null.
                    d.show(SboxApplication.settingsActivity!!.getSupportFragmentManager(), null)
                } else {
                    // Save the filter into the profile and reload the channels
                    val ch = ChannelCatalog.getInstance()
                    val map = ga.settings
                    // The map goes into the server config and ContentsManager before saveServer
                    // and loadChannels run.
                    try {
                        val __config = ContentsManager.getInstance().serverConfig
                        __config.put("chGroupFilterMap", map)
                        ContentsManager.getInstance().groupFilterMap = map
                        ContentsManager.getInstance().saveServer(__config)
                        ch.loadChannels(false)
                        ContentsManager.getInstance().notifyRefresh(false)
                        // Set only once every step above has completed, so the listener and dismiss
                        // run after a full save.
                        pass = true
                    } catch (e: Exception) {
                    }
                }
                if (pass) {
                    val listener = fragment.listener
                    // A null listener is skipped, but the fragment is still dismissed.
                    listener?.onClick(fragment.dialog, 1)
                    fragment.dismiss()
                }
            }
        }
    }
}
