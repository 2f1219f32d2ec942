package app.sbox.secure5

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.synedor.secure5.SecurexNative
import java.io.File

/**
 * Hosts the native peer server (SecurexNative) for Secure5Service: it serves the HLS stream dir
 * to the peers the service accepts. Bound through SecurexConnection, which hands it to PeerEngine.
 */
class SecurexService : Service() {

    inner class LocalBinder : Binder() {
        val service: SecurexService
            get() = this@SecurexService
    }

    private val binder = LocalBinder()
    private val native: SecurexNative by lazy { SecurexNative.Companion(null).instance }

    @Volatile
    private var serverHost = ""

    override fun onBind(intent: Intent): IBinder = binder

    override fun onDestroy() {
        PeerEngine.server = null
        native.stop()
        super.onDestroy()
    }

    /** The relay host the native server registers with on its next start. */
    fun setServerHost(host: String) {
        serverHost = host
    }

    /** (Re)starts the native server on dir under the given name. */
    fun startStreamServer(dir: File, name: String) {
        native.stop()
        native.start(arrayOf(dir.absolutePath, serverHost), name)
    }

    fun acceptCaller(port: Int) {
        native.add(port)
    }

    fun resetCallers() {
        native.reset()
    }

    fun activeConnections(): Int = native.count()
}
