/*
 * Passes the row's url to addon.loadSection, using an empty string when the url is absent, null or
 * unreadable.
 */
package app.sbox.leanback.trezorx.ui

import app.addons.BaseAddon

suspend fun addonDataJob(addon: BaseAddon, row: RowBrowseFragment): Any? {
    var pageUrl = ""
    try {
        if (!row.contents.isNull("url"))
            pageUrl = row.contents.getString("url")
    } catch (_: java.lang.Exception) {}
    val result = addon.loadSection(pageUrl)
    return result
}
