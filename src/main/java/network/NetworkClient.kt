/*
 * Builds OkHttp clients that resolve hosts through a DNS-over-HTTPS resolver and can present a
 * PKCS12 client certificate, then wraps them in Retrofit HttpProxy services. The singleton's
 * constructor runs initClients, which builds a default client and proxy from values fetched
 * through SboxNative. request instead builds a fresh client for each call through createProxy and
 * buildClient, configured by the request JSON and the certificate entries in config. Responses are
 * decoded by ContentDecoder, then FallbackDecoder, then plain UTF-8. Failures come back as a JSON
 * string holding netErrBody and netErrCode, and statusCode records the last code.
 */
package network

import android.os.Build
import app.sbox.leanback.trezorx.SboxApplication

import okhttp3.ConnectionPool

import com.synedor.leanback.utils.SboxNative

import app.channels.ContentsManager

import codec.FallbackDecoder

import retrofit2.Retrofit

import okhttp3.Cache
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.brotli.BrotliInterceptor
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.converter.gson.GsonConverterFactory


import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import codec.ContentDecoder

import org.json.JSONException
import org.json.JSONObject

import storage.CookieStore
import storage.PfxStreams

class NetworkClient {
    /**
     * Set by initClients from the native http.getUserAgent call.
     */
    var userAgent: String? = null
    /**
     * Built in two stages by initClients: first the TLS client, then the same client rebuilt with
     * the cache and the DoH resolver.
     */
    private var client: OkHttpClient? = null
    /**
     * Retrofit service over client, built at the end of initClients; request does not use it and
     * gets its own from createProxy.
     */
    @JvmField var proxy: HttpProxy? = null
    /**
     * request resets this to 200 for each non-empty url, then sets it to the HTTP code of an
     * unsuccessful response, or to 502 when the call throws.
     */
    @JvmField var statusCode: Int = 200
    /**
     * Maps key names to certificate info objects; createSslSocketFactory looks up pfxKey or xtKey
     * here when a request carries no inline pfxInfo.
     */
    var config = JSONObject()

    /**
     * Builds one client from a request's options, with followRedirects and useDoh both defaulting
     * to true.
     */
    fun buildClient(
        contents: JSONObject,
        customOption: (OkHttpClient.Builder) -> Unit
    ): OkHttpClient {
        var followRedirects = true
        try {
            // getBoolean throws when the key is missing or not boolean, and the catch then keeps
            // the default of true.
            followRedirects = contents.getBoolean("followRedirects")
        } catch (_: Exception) {

        }

        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.NONE

        var del3Client: OkHttpClient

        try {
            // The same trust manager instance goes to the SSLContext and to OkHttp's
            // sslSocketFactory, since OkHttp needs the X509TrustManager that matches the factory.
            val trustManagers = arrayOf<TrustManager>(
                TrustAllManagerAlt()
            )
            val sslSocketFactory = createSslSocketFactory(contents, trustManagers)
            val builder = OkHttpClient.Builder()
            builder.followRedirects(followRedirects)
            builder.addInterceptor(logging)
            builder.addInterceptor(BrotliInterceptor)
            builder.sslSocketFactory(
                sslSocketFactory,
                trustManagers[0] as X509TrustManager
            )
            // Each built client gets its own new pool of up to 32 idle connections kept for 5
            // minutes, so connections are not shared with other clients built here.
            builder.connectionPool(ConnectionPool(32, 5, TimeUnit.MINUTES))
            builder.connectTimeout(30, TimeUnit.SECONDS)
            builder.readTimeout(30, TimeUnit.SECONDS)
            try {
                // An exception from customOption is swallowed, so the client is still built with
                // whatever settings were applied before it threw.
                customOption(builder)
            } catch (_: Exception) {
            }

            del3Client = builder.build()
        } catch (e: Exception) {
            e.printStackTrace()

            // Fallback when TLS setup fails: same redirect, interceptor and timeout settings, but
            // platform default TLS and no customOption.
            val builder = OkHttpClient.Builder()
            builder.followRedirects(followRedirects)

            builder.addInterceptor(logging)
            builder.addInterceptor(BrotliInterceptor)
            builder.connectionPool(ConnectionPool(32, 5, TimeUnit.MINUTES))
            builder.connectTimeout(30, TimeUnit.SECONDS)
            builder.readTimeout(30, TimeUnit.SECONDS)
            del3Client = builder.build()
        }

        var useDoh = true
        try {
            useDoh = contents.getBoolean("useDoh")
        } catch (_: Exception) {

        }

        if (useDoh) {
            // cacheFor hands back one shared Cache per directory, and initClients uses this same
            // path, so both share a 10 MiB (10,485,760 byte) cache.
            val cacheDirectory = File(SboxApplication.appContext.cacheDir, "okhttpcache")
            val cache = cacheFor(
                cacheDirectory,
                (10 * 1024 * 1024).toLong()
            )
            val cacheBuilder = del3Client.newBuilder()
            cacheBuilder.cache(cache)
            val DohClient = cacheBuilder.build()

            // The sbox.doh.url system property overrides the default DoH endpoint.
            val baseUrl = System.getProperty("sbox.doh.url", "https://1.1.1.1/dns-query")
            val ipInfos = ContentsManager.getInstance().dohReqInfos

            val urlBuilder =             baseUrl.toHttpUrl().newBuilder()
            val dohUrl = urlBuilder.build()

            val dnsClientBuilder = DohClient.newBuilder()
            // The client that sends DoH queries resolves the DoH host through system DNS, so its
            // own lookups never pass through DohResolver.
            dnsClientBuilder.dns(Dns.SYSTEM)
            val dnsClient = dnsClientBuilder.build()
            val dnsResolver = DohResolver(
                dnsClient,
                dohUrl,
                ipInfos,
                true,
                false,
                false,
                true
            )

            // The final client is built from the cached client, not from dnsClient, so ordinary
            // requests resolve through DohResolver while the resolver's own queries use system
            // DNS.
            val resolverBuilder = DohClient.newBuilder()
            resolverBuilder.dns(dnsResolver)
            del3Client = resolverBuilder.build()
        }

        return del3Client
    }


    /**
     * Finds certificate info in this order: an inline pfxInfo object, then config[pfxKey], then
     * config[xtKey] when pfxKey is empty. For example, {"pfxKey":"a"} selects
     * config.getJSONObject("a").
     */
    fun createSslSocketFactory(
        jsonObject: JSONObject,
        trustManagers: Array<TrustManager>
    ): SSLSocketFactory {
        var jsonObject = jsonObject
        try {
            var pfxInfo: org.json.JSONObject? = try {
                if (!jsonObject.isNull("pfxInfo")) jsonObject.getJSONObject("pfxInfo") else null
            } catch (_: Exception) {
                null
            }
            // A pfxInfo with zero entries counts as absent and falls through to the key lookup.
            if (pfxInfo == null || pfxInfo.length() <= 0) {
                var pfxKey = try {
                    if (!jsonObject.isNull("pfxKey")) jsonObject.getString("pfxKey") else ""
                } catch (_: Exception) {
                    ""
                }
                if (pfxKey.isEmpty()) {
                    pfxKey = try {
                        if (!jsonObject.isNull("xtKey")) jsonObject.getString("xtKey") else ""
                    } catch (_: Exception) {
                        ""
                    }
                }
                pfxInfo = this.config.getJSONObject(pfxKey)
            }
            // A failed lookup in config throws into the catch, which leaves an empty object and
            // therefore no client certificate.
            jsonObject = pfxInfo!!
        } catch (_: Exception) {
            jsonObject = org.json.JSONObject()
        }

        // Non-empty info must carry "str", which PfxStreams turns into the PKCS12 stream, and
        // "password". Any failure drops to the factory without key managers below.
        if (jsonObject.length() != 0) {
            try {
                val keyManagerFactory = KeyManagerFactory.getInstance("X509")
                val ts = KeyStore.getInstance("PKCS12")
                val pfxStream: InputStream? = PfxStreams.toStream(jsonObject.getString("str"))
                val password = jsonObject.getString("password").toCharArray()
                ts.load(pfxStream, password)
                keyManagerFactory.init(ts, null as CharArray?)
                val ctx = SSLContext.getInstance("SSL")
                ctx.init(keyManagerFactory.keyManagers, trustManagers, SecureRandom())
                return ctx.getSocketFactory()
            } catch (_: Exception) {
            }
        }
        // Reached with no client certificate, so the context holds trust managers only.
        val ctx: SSLContext = SSLContext.getInstance("SSL")
        ctx.init(null, trustManagers, SecureRandom())
        return ctx.getSocketFactory()
    }

    /**
     * Building the singleton performs native calls and builds the default client and proxy.
     */
    init {
        this.initClients()
    }

    /**
     * Gets the client certificate bytes from the native system.cf call and its password from
     * system.cfp. It always adds the cache and the DoH resolver, with no useDoh switch, and
     * finally builds proxy against the native base URL.
     */
    fun initClients() {
        val json = JSONObject()
        json.put("function", "http.getUserAgent")
        this.userAgent = SboxNative.getInstance().sboxJniCall(json.toString())
        json.put("function", "http.getBaseUrl")
        val baseUrl = SboxNative.getInstance().sboxJniCall(json.toString())

        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.NONE

        try {
            val trustManagers = arrayOf<TrustManager>(
                TrustAllManager()
            )
            val sslSocketFactory = try {
                val keyManagerFactory = KeyManagerFactory.getInstance("X509")
                val ts = KeyStore.getInstance("PKCS12")
                var key: ByteArrayInputStream? = null
                try {
                    val cfRequest = JSONObject()
                    cfRequest.put("function", "system.cf")
                    val cf = SboxNative.getInstance().sboxJniCall(cfRequest.toString())
                    // API 26 and newer use java.util.Base64; older devices use android.util.Base64
                    // with NO_WRAP.
                    key = ByteArrayInputStream(
                        if (Build.VERSION.SDK_INT >= 26) java.util.Base64.getDecoder().decode(cf)
                        else android.util.Base64.decode(cf, android.util.Base64.NO_WRAP)
                    )
                } catch (_: JSONException) {
                }
                var password: String? = null
                try {
                    val cfpRequest = JSONObject()
                    cfpRequest.put("function", "system.cfp")
                    password = SboxNative.getInstance().sboxJniCall(cfpRequest.toString())
                } catch (_: JSONException) {
                }
                // If the password call produced nothing, the !! throws and the outer catch takes
                // the no-certificate path; a null key stream loads an empty keystore.
                ts.load(key, password!!.toCharArray())
                keyManagerFactory.init(ts, null)
                val ctx = SSLContext.getInstance("SSL")
                ctx.init(keyManagerFactory.keyManagers, trustManagers, SecureRandom())
                ctx.socketFactory
            } catch (_: Exception) {
                // Same certificate-less factory as createSslSocketFactory's fallback.
                val ctx: SSLContext = SSLContext.getInstance("SSL")
                ctx.init(null, trustManagers, SecureRandom())
                ctx.getSocketFactory()
            }
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(logging)
            builder.addInterceptor(BrotliInterceptor)
            builder.sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
            builder.connectionPool(ConnectionPool(32, 5, TimeUnit.MINUTES))
            builder.connectTimeout(30, TimeUnit.SECONDS)
            builder.readTimeout(30, TimeUnit.SECONDS)

            client = builder.build()
        } catch (_: Exception) {
            // Reached only if building the TLS client itself throws; it uses platform default TLS.
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(logging)
            builder.addInterceptor(BrotliInterceptor)
            builder.connectionPool(ConnectionPool(32, 5, TimeUnit.MINUTES))
            builder.connectTimeout(30, TimeUnit.SECONDS)
            builder.readTimeout(30, TimeUnit.SECONDS)

            client = builder.build()
        }

        val cacheDirectory = File(SboxApplication.appContext.cacheDir, "okhttpcache")
        val cache = cacheFor(
            cacheDirectory,
            (10 * 1024 * 1024).toLong()
        )
        // The cache and DoH wrapping below apply whichever of the two clients was built.
        val cacheBuilder = client!!.newBuilder()
        cacheBuilder.cache(cache)
        val DohClient = cacheBuilder.build()

        val baseUrl2 = System.getProperty("sbox.doh.url", "https://1.1.1.1/dns-query")

        val urlBuilder =         baseUrl2.toHttpUrl().newBuilder()
        val dohUrl = urlBuilder.build()

        val ipInfos = ContentsManager.getInstance().dohReqInfos

        val dnsClientBuilder = DohClient.newBuilder()
        dnsClientBuilder.dns(Dns.SYSTEM)
        val dnsClient = dnsClientBuilder.build()
        val dnsResolver = DohResolver(
            dnsClient,
            dohUrl,
            ipInfos,
            true,
            false,
            false,
            true
        )

        val resolverBuilder = DohClient.newBuilder()
        resolverBuilder.dns(dnsResolver)
        client = resolverBuilder.build()

        val retrofitBuilder = Retrofit.Builder()
        retrofitBuilder.baseUrl(baseUrl)
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create())
        retrofitBuilder.client(client!!)
        proxy = retrofitBuilder.build().create(HttpProxy::class.java)
    }

    companion object {
        @Volatile
        private var instance: NetworkClient? = null

        fun getInstance(): NetworkClient {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = NetworkClient()
                    }
                }
            }
            return instance!!
        }

        /**
         * Keyed by absolute path and accessed only inside synchronized(caches).
         */
        private val caches = HashMap<String, Cache>()

        /** The disk cache of dir, opened once: OkHttp's cache must not be opened twice on one directory. */
        @JvmStatic
        fun cacheFor(dir: File, size: Long): Cache = synchronized(caches) { caches.getOrPut(dir.absolutePath) { Cache(dir, size) } }
    }


    /**
     * Sends a request described by jsonObject and returns the decoded body, an error JSON string,
     * or "" when the url is absent or empty.
     */
    @Throws(JSONException::class)
    fun request(jsonObject: JSONObject): String {
        var result = ""
        var body: ByteArray? = null
        val proxy: HttpProxy = createProxy(jsonObject)

        if (!jsonObject.has("url")) {
            return result
        }

        val url = jsonObject.getString("url")
        if (url.isNotEmpty()) {
            this.statusCode = 200
            var cookie: String?

            val headers: HashMap<String, String> = HashMap()
            // getString coerces non-string header values to text, and later keys overwrite earlier
            // ones in the map.
            if (jsonObject.has("headers")) {
                val jsonHeaders = jsonObject.getJSONObject("headers")
                val iterator = jsonHeaders.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    headers[key] = jsonHeaders.getString(key)
                }
            }
            cookie = try {
                if (jsonObject.isNull("cookies")) null else jsonObject.getString("cookies")
            } catch (e2: java.lang.Exception) {
                null
            }

            // An absent, null or empty "cookies" value falls back to the cookies collected in
            // CookieStore.
            if ((cookie == null || cookie.isEmpty())) {
                // get cookies from CookieStore
                cookie = CookieStore.buildCookieHeader()
            }
            if (cookie != null && cookie.isNotEmpty()) {
                headers["Cookie"] = cookie
            }

            try {
                // execute() runs the call synchronously on the calling thread.
                val response = proxy.get(url, headers).execute()
                // A non-2xx response returns, for example, {"netErrBody":…,"netErrCode":404} with
                // statusCode 404, and its Set-Cookie headers are not stored.
                if (!response.isSuccessful()) {
                    body = response.errorBody()!!.bytes()
                    var data: Any = body
                    try {
                        // The error body goes through the same decode chain as a success body,
                        // ending in raw UTF-8 text.
                        data = ContentDecoder.decode(body)
                    } catch (_: Exception) {
                        try {
                            data = FallbackDecoder.decode(body)
                        } catch (_: Exception) {
                            data = String(body, Charsets.UTF_8)
                        }
                    }
                    this.statusCode = response.raw().code
                    val json = JSONObject()
                    json.put("netErrBody", data)
                    json.put("netErrCode", response.raw().code)
                    return json.toString()
                }

                // Cookies are recorded only for successful responses.
                CookieStore.parseSetCookies(response.raw().headers("Set-Cookie"))
                body = response.body()!!.bytes()
            } catch (e: Exception) {
                // Any exception, including a missing body, is reported as code 502 with the
                // exception message as the body.
                this.statusCode = 502
                val json = JSONObject()
                json.put("netErrBody", e.message)
                json.put("netErrCode", 502)
                return json.toString()
            }

            // Tries ContentDecoder, then FallbackDecoder, and falls back to the bytes as UTF-8
            // text.
            return try {
                val response = ContentDecoder.decode(body!!)
                response
            } catch (_: Exception) {
                try {
                    val response = FallbackDecoder.decode(body!!)
                    response
                } catch (_: Exception) {
                    String(body!!, Charsets.UTF_8)
                }
            }
        }
        return result
    }

    /**
     * Builds a new client for every call from the request's own options with an empty
     * customOption, and fetches the base URL from native each time.
     */
    fun createProxy(jsonObject: JSONObject): HttpProxy {
        val json = JSONObject()
        json.put("function", "http.getBaseUrl")
        val baseUrl = SboxNative.getInstance().sboxJniCall(json.toString())

        val httpClient = buildClient(jsonObject) { }

        val retrofitBuilder = Retrofit.Builder()
        retrofitBuilder.baseUrl(baseUrl)
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create())
        retrofitBuilder.client(httpClient)
        return retrofitBuilder.build().create(HttpProxy::class.java)
    }

    /**
     * Turns Set-Cookie header values into a name-to-value JSON object, skipping empty values; a
     * later cookie with the same name replaces an earlier one.
     */
    @Throws(JSONException::class)
    fun parseCookies(cookies: List<String>): JSONObject {
        val json = JSONObject()
        if (cookies.isEmpty()) {
            return json
        }
        val cookieSize = cookies.size
        for (i in 0 until cookieSize) {
            // Only the text before the first ";" is kept, dropping attributes such as Path.
            val cookie = cookies[i].split(";").toTypedArray()[0]
            val pairs = cookie.split("=").toTypedArray()
            val key = pairs[0]
            var value = ""
            // Joins the parts after the first "=" back together, so "sid=a=b; Path=/" gives key
            // "sid" and value "a=b".
            for (t in 1 until pairs.size) {
                if (value.isNotEmpty()) {
                    value += "="
                }
                value += pairs[t]
            }
            if (value.isNotEmpty()) {
                json.put(key, value)
            }
        }

        return json
    }

    /** Trust manager that checks certificates against the platform's default trust store. */
    class TrustAllManager : X509TrustManager {
        /**
         * Each instance fetches its own platform trust manager once, at construction; initClients
         * uses this class.
         */
        private val delegate: X509TrustManager = platformTrustManager()

        override fun checkClientTrusted(
            exchangeCertificates: Array<X509Certificate?>,
            expectedKeyTypes: String?
        ) {
            delegate.checkClientTrusted(exchangeCertificates, expectedKeyTypes)
        }

        override fun checkServerTrusted(
            exchangeCertificates: Array<X509Certificate?>,
            expectedKeyTypes: String?
        ) {
            delegate.checkServerTrusted(exchangeCertificates, expectedKeyTypes)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate?> {
            // Copies the delegate's issuers into a nullable array to match the override's
            // signature.
            return arrayOf<X509Certificate?>(*delegate.acceptedIssuers)
        }
    }

    /** Trust manager that checks certificates against the platform's default trust store. */
    class TrustAllManagerAlt : X509TrustManager {
        /**
         * Same behaviour as TrustAllManager; buildClient uses this class.
         */
        private val delegate: X509TrustManager = platformTrustManager()

        override fun checkClientTrusted(
            exchangeCertificates: Array<X509Certificate?>,
            expectedKeyTypes: String?
        ) {
            delegate.checkClientTrusted(exchangeCertificates, expectedKeyTypes)
        }

        override fun checkServerTrusted(
            exchangeCertificates: Array<X509Certificate?>,
            expectedKeyTypes: String?
        ) {
            delegate.checkServerTrusted(exchangeCertificates, expectedKeyTypes)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate?> {
            return arrayOf<X509Certificate?>(*delegate.acceptedIssuers)
        }
    }
}

private fun platformTrustManager(): X509TrustManager {
    // Initializing with a null KeyStore selects the platform's default trust store; first() throws
    // if no X509TrustManager is returned.
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    factory.init(null as KeyStore?)
    return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
}
