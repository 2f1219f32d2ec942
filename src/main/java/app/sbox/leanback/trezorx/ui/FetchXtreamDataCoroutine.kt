/*
 * Wraps the client's empty-record creation as a suspend callable object.
 */
package app.sbox.leanback.trezorx.ui

import app.vod.xtream.RecentContents as BaseXtreamClient

class FetchXtreamDataCoroutine(private val client: BaseXtreamClient) {
    suspend operator fun invoke() = client.createEmptyRecord()
}
