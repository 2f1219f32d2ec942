/*
 * Requests one page of VOD entries from the portal provider for the given type, page position and
 * category.
 */
package app.sbox.leanback.trezorx.ui

import kotlin.jvm.internal.Ref
import org.json.JSONObject
import app.portal.PortalProvider

fun fetchPluginPage(
    plugin: PortalProvider,
    serverInfo: JSONObject,
    type: Ref.ObjectRef<String>,
    pos: Ref.IntRef,
    category: Ref.ObjectRef<String>
) = run {
    plugin.getVods(
        serverInfo,
        type.element, pos.element, category.element, null, null
    )
    }
