package codec

import java.io.ByteArrayOutputStream
import java.util.zip.DataFormatException
import java.util.zip.Inflater

/**
 * Second body codec, tried when ContentDecoder fails: deflate data, zlib-wrapped or raw. Throws when
 * the data is neither, so callers fall back to plain text.
 */
object FallbackDecoder {

    @JvmStatic
    fun decode(data: ByteArray): String {
        return try {
            inflate(data, false)
        } catch (e: DataFormatException) {
            inflate(data, true)
        }
    }

    private fun inflate(data: ByteArray, raw: Boolean): String {
        val inflater = Inflater(raw)
        try {
            inflater.setInput(data)
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            while (!inflater.finished()) {
                val n = inflater.inflate(buf)
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw DataFormatException("truncated deflate data")
                }
                out.write(buf, 0, n)
            }
            // a plain body can read as a short final block; data left over means it was not deflate
            if (inflater.remaining > 0) throw DataFormatException("not deflate data")
            return out.toString("UTF-8")
        } finally {
            inflater.end()
        }
    }
}
