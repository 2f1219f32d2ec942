package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the licence server (the bmx.* functions). It always refuses: no profile, no
 * activation, no connector, and a watchdog answer that ends the session. Nothing passes it.
 */
final class LicenceServer {
    static final int WATCHDOG_REFUSED = 1001;

    private LicenceServer() {
    }

    static JSONObject answer(String function) {
        try {
            JSONObject out = new JSONObject();
            switch (function) {
                case "bmx.getProfile":
                    return out.put("items", new JSONArray());
                case "bmx.activate":
                    return out.put("result", false).put("msg", "This code is not valid.");
                case "bmx.qrcode":
                    // no temp code for request_qr (the QR tab shows its error and retry), no stat for poll_stat
                    return out;
                case "bmx.removeProfile":
                    return out.put("result", 1);
                case "bmx.watchDog":
                    return out.put("result", WATCHDOG_REFUSED).put("msg", "This device is not activated.");
                default:
                    return out;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
