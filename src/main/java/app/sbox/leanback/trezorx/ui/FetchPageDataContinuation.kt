package app.sbox.leanback.trezorx.ui

import client.BaseXtreamClient

import kotlin.jvm.internal.Ref

import org.json.JSONObject

class FetchPageDataContinuation(
    private  var pos: Ref.IntRef,
    private  var client: BaseXtreamClient,
    private var item: Ref.ObjectRef<JSONObject?>
) {
    @Throws(java.lang.Exception::class)
    operator fun invoke(): java.util.ArrayList<JSONObject> {
        val jSONObject = JSONObject()
        jSONObject.put("page", pos.element)
        // Pages are requested 30 items at a time. The page number is pos.element, read when invoke
        // runs.
        jSONObject.put("count", 30)

        return client.fetchPage(item.element,jSONObject)
    }
}
