/*
 * Asks the native layer for a peer-to-peer route to the requested channel. It returns an object
 * with url and peerKey, or an empty object when no route applies. The lookup runs only when
 * GoblinManager is not monitoring and the server config has a non-empty p2pInfo block. In that
 * case it hashes the request URL, checks the hash against the provider table and makes the native
 * call. Along the way it writes the client id and wait interval onto the shared GoblinManager.
 * Exceptions are swallowed and yield the empty object, which the caller treats as no peer.
 */
package app.sbox.leanback.trezorx

import app.vod.xtream.RecentContents
import com.synedor.leanback.utils.SboxNative
import app.channels.ContentsManager
import app.channels.GoblinManager
import org.json.JSONObject
import app.util.CommonUtils

internal class PeerInfoFetcher(
    private val opts: JSONObject,
    private val url: String,
    private val owner: PlayerActivity
) {
    suspend fun invokeSuspend(): JSONObject {
        val goblinManager = GoblinManager.getInstance()
        val playRequest = opts
        val peerUrl = url
        val bufferRetries = owner.bufferRetries
        var peerKey = ""
        val jSONObject2 = JSONObject()

        // While monitoring is on, no lookup is made and the client id stays as it was.
        if (!goblinManager.monitoring) {
            goblinManager.clientId = "(Server)"
            val serverConfig = ContentsManager.getInstance().serverConfig
            val jSONObject3 = try {
                serverConfig.getJSONObject("p2pInfo")
            } catch (exc: Exception) { JSONObject() as JSONObject }

            if (jSONObject3.length() != 0) {
                try {
                    val md5Key = playRequest.getString("url")
                    // The part stripped from the URL before hashing is /category/title of the
                    // xtream client named by xtKey.
                    var md5ReplaceCode = try {
                        val xtKey = playRequest.getString("xtKey") as String
                        val xtClient = ContentsManager.getInstance().clients[xtKey] as RecentContents
                        val sb2 = StringBuilder()
                        sb2.append("/")
                        sb2.append(xtClient.category)
                        sb2.append("/")
                        sb2.append(xtClient.title)
                        sb2.toString()
                    } catch (exc2: Exception) {
                        val sb3 = StringBuilder()
                        sb3.append("/")
                        sb3.append(serverConfig.getString("userName"))
                        sb3.append("/")
                        sb3.append(serverConfig.getString("passwd"))
                        val sb4 = sb3.toString() as String
                        sb4
                    }
                    val hashKey = md5Key.replace(md5ReplaceCode.toString(), "")
                    val md5Utf8Str = CommonUtils.md5Hex(hashKey)

                    // A hash the provider table does not know means no peer route; so does a
                    // provider id of 0 below.
                    if (!goblinManager.hashToProvider.containsKey(md5Utf8Str)) {
                        return jSONObject2
                    }
                    val providerId = goblinManager.hashToProvider[md5Utf8Str]
                    // A null provider id is not rejected here and goes on to the native call as
                    // pid.
                    if (providerId != null && providerId == 0) {
                        return jSONObject2
                    }

                    val nativePayload = JSONObject()
                    nativePayload.put("function", "goblin.getPeerChannel")
                    nativePayload.put("bu", jSONObject3.getString("cmsHost"))
                    nativePayload.put("p2pUb", jSONObject3.getString("p2pUb"))
                    nativePayload.put("app", "trezorx")
                    nativePayload.put("pu", peerUrl)
                    // ft carries the activity's buffer retry count, read once when this method
                    // starts.
                    nativePayload.put("ft", bufferRetries)
                    nativePayload.put("hash", md5Utf8Str)
                    nativePayload.put("pid", providerId)

                    // The native call takes and returns JSON text, and result must be 0 for the
                    // reply to be used.
                    val jSONObject5 = JSONObject(SboxNative.getInstance().sboxJniCall(nativePayload.toString()))
                    if (jSONObject5.getInt("result") != 0) {
                        val result = jSONObject2
                        return result
                    }

                    val peerIdResult = jSONObject5.getString("peer_url")
                    // wait_after_hp, when present, replaces the default of 300 that is stored on
                    // GoblinManager.
                    var epgInterval = 300
                    try {
                        epgInterval = jSONObject5.getInt("wait_after_hp")
                    } catch (exc: Exception) {}
                    goblinManager.intervalSeconds = epgInterval

                    var peerDsnStr = ""
                    try {
                        val extractedPeerId = peerIdResult.replace("peer://", "").replace("loopback://", "").split("/").get(0)
                        peerDsnStr = " [DSN : $extractedPeerId]"
                    } catch (exc: Exception) {}
                    goblinManager.clientId = "(P2P)$peerDsnStr"

                    jSONObject2.put("url", peerIdResult)
                    try {
                        // A missing or null peer_key gives an empty key rather than an error.
                        peerKey = if (!jSONObject5.isNull("peer_key")) jSONObject5.getString("peer_key") as String else ""
                    } catch (exc: Exception) {}
                    jSONObject2.put("peerKey", peerKey)
                } catch (exc: Exception) {}
            }
        }

        // When the P2P branch did not run or bailed out, this object is still empty.
        return jSONObject2
    }
}
