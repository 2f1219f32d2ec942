package codec

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Gzip codec for the app's cache files and for gzip response bodies. decode throws on data that is
 * not gzip, so callers fall back to FallbackDecoder or plain text.
 */
object ContentDecoder {

    @JvmStatic
    fun decode(data: ByteArray): String {
        return GZIPInputStream(ByteArrayInputStream(data)).use { it.readBytes() }.toString(Charsets.UTF_8)
    }

    @JvmStatic
    fun encode(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(text.toByteArray(Charsets.UTF_8)) }
        return out.toByteArray()
    }
}
