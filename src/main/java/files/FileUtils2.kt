package files

import java.io.File
import java.io.IOException
import java.nio.charset.Charset

/**
 * File helpers for the app's own files, named after their commons-io counterparts.
 */
object FileUtils2 {

    @JvmStatic
    @JvmOverloads
    fun readFileToString(file: File, encoding: String = "UTF-8"): String {
        return file.readText(Charset.forName(encoding))
    }

    @JvmStatic
    fun readFileToByteArray(file: File): ByteArray {
        return file.readBytes()
    }

    // Parent directories are created as needed.
    @JvmStatic
    @JvmOverloads
    fun writeStringToFile(file: File, data: String, charset: Charset = Charsets.UTF_8, append: Boolean = false) {
        file.parentFile?.let { forceMkdir(it) }
        if (append) file.appendText(data, charset) else file.writeText(data, charset)
    }

    @JvmStatic
    fun forceMkdir(dir: File) {
        if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
            throw IOException("Cannot create directory " + dir)
        }
    }

    // Deletes everything inside dir and keeps dir itself.
    @JvmStatic
    fun cleanDirectory(dir: File) {
        dir.listFiles()?.forEach { it.deleteRecursively() }
    }

    // Deletes a file or a whole directory tree, never throwing.
    @JvmStatic
    fun deleteQuietly(file: File?): Boolean {
        return try {
            file != null && file.deleteRecursively()
        } catch (e: Exception) {
            false
        }
    }
}
