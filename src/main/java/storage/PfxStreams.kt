package storage

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.util.Base64
import app.sbox.leanback.trezorx.SboxApplication
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date

/** Client-certificate streams and the device values the app and the native side ask for. */
object PfxStreams {
    /** Seeds handed out by the native side (system.defaultIV / system.defaultKey), fetched once. */
    @JvmField var defaultIv: String? = null
    @JvmField var defaultKey: String? = null

    /** A PKCS12 store given as base64 text, as a stream for KeyStore.load. */
    @JvmStatic
    fun toStream(str: String): InputStream? = ByteArrayInputStream(Base64.decode(str, Base64.DEFAULT))

    /** The device serial shown to the user: the platform's ANDROID_ID. */
    @JvmStatic
    fun getDeviceSerial(): String =
        Settings.Secure.getString(SboxApplication.appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** The id this device pairs under in the peer network. */
    @JvmStatic
    fun getPairId(): String = getDeviceSerial()

    /** The current time, shown after the expiry date. */
    @JvmStatic
    fun expiryNoticeInfo(): String = "(" + SimpleDateFormat("MMM dd, yyyy HH:mm").format(Date()) + ")"

    /** "wifi", "ethernet", "mobile" or "unknown". */
    @JvmStatic
    fun networkType(): String {
        val cm = SboxApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "unknown"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            else -> "unknown"
        }
    }
}
