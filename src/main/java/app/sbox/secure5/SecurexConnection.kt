package app.sbox.secure5

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

/** Binds SecurexService into PeerEngine while the service is connected. */
object SecurexConnection {
    @JvmField
    val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            PeerEngine.server = (binder as? SecurexService.LocalBinder)?.service
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            PeerEngine.server = null
        }
    }
}
