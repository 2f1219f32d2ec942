package app.sbox.secure5

/** The bound SecurexService, which runs the native peer server; ready once it is bound. */
object PeerEngine {
    @Volatile
    var server: SecurexService? = null

    val ready: Boolean
        get() = server != null
}
