package api

import com.synedor.leanback.utils.SboxNative
import org.json.JSONObject

/**
 * Client for the Xtream requests ("xt.*" functions): the request JSON goes to the native layer,
 * which talks to the server, and its JSON reply comes back parsed. An error reply carries
 * "netErrCode"; a reply that is not JSON throws.
 */
object ApiClient {
    @JvmStatic
    fun request(request: JSONObject, flags: Int): JSONObject {
        // flags: callers always pass 0; the native call takes none.
        return JSONObject(SboxNative.getInstance().sboxJniCall(request.toString()))
    }
}
