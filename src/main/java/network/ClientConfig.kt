package network

import okhttp3.OkHttpClient

/** Client customizers for NetworkClient.buildClient. */
object ClientConfig {
    /** Leaves the client as NetworkClient configured it. */
    @JvmField
    val DEFAULT: (OkHttpClient.Builder) -> Unit = { }
}
