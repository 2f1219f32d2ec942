/*
 * Applies the persistent cookie jar and 30-second connect and read timeouts to an OkHttpClient
 * builder passed in as a function argument.
 */
package app.sbox.leanback.trezorx

import com.franmontiel.persistentcookiejar.PersistentCookieJar
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class CookieClientConfigurer(private val cookieJar: PersistentCookieJar) : (OkHttpClient.Builder) -> Unit {

    override fun invoke(builder: OkHttpClient.Builder) {
        builder.cookieJar(cookieJar)
        builder.connectTimeout(30, TimeUnit.SECONDS)
        builder.readTimeout(30, TimeUnit.SECONDS)
    }

}
