// Stand-in for the custom-qr-generator library (com.github.alexzhirkevich:custom-qr-generator),
// which is not served: only the members this app calls; the QR matrix comes from zxing core.
package com.github.alexzhirkevich.customqrgenerator

/** Data put into a QR code. */
interface QrData {
    fun encode(): String

    data class Url(val url: String) : QrData {
        override fun encode(): String = url
    }

    data class Text(val value: String) : QrData {
        override fun encode(): String = value
    }
}
