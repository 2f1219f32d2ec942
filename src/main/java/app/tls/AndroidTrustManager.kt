/*
 * Cleans a server certificate chain for OkHttp by having Android's X509TrustManagerExtensions
 * verify it against the given host and return the chain it used.
 */
package app.tls

import android.net.http.X509TrustManagerExtensions
import okhttp3.internal.tls.CertificateChainCleaner
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager

class AndroidTrustManager(
    val trustManager: X509TrustManager,
    val x509TrustManagerExtensions: X509TrustManagerExtensions
): CertificateChainCleaner() {

    @Throws(SSLPeerUnverifiedException::class)
    override fun clean(chain: List<Certificate>, hostname: String): List<Certificate> {
        try
        {
            // Every certificate in the chain must be an X509Certificate, and the authType passed
            // is fixed to "RSA".
            val certificates = (chain as List<X509Certificate>).toTypedArray()
            val certs =  x509TrustManagerExtensions.checkServerTrusted(certificates, "RSA", hostname)
            return certs
        }
        catch (ce: CertificateException) {
            var error = SSLPeerUnverifiedException(ce.message)
            error.initCause(ce)
            throw error
        }
    }

    /**
     * Two cleaners are equal only when they wrap the same trust manager instance, and the identity
     * hash keeps hashCode consistent with that.
     */
    override fun equals(other: Any?) = other is AndroidTrustManager && other.trustManager === trustManager

    override fun hashCode() = System.identityHashCode(trustManager)
}
