/*
 * Serializes a JSONObject to text, passes it to SboxNative.sboxJniCall, and returns the native
 * reply.
 */
package handlers;

import com.synedor.leanback.utils.SboxNative;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class NativeRequestKt {
        public static String sendRequest(JSONObject obj, String nativeRequest, SboxNative sboxNative) {
            String res = obj.toString();
            // nativeRequest is used only as the label in this null check; it is not sent to the
            // native call.
            Intrinsics.checkNotNullExpressionValue(res, nativeRequest);
        return sboxNative.sboxJniCall(res);
    }
}
