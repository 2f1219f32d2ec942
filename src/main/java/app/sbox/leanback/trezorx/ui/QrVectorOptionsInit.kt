/*
 * Builds QR vector options whose colors, logo and shapes blocks set nothing.
 */
package app.sbox.leanback.trezorx.ui

import com.github.alexzhirkevich.customqrgenerator.vector.createQrVectorOptions

fun buildQrVectorOptions() = createQrVectorOptions {
    colors {
    }
    logo {
    }
    shapes {
    }
}
