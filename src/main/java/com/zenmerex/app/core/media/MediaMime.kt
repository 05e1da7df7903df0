package com.zenmerex.app.core.media

import java.io.File
import java.io.FileInputStream
import kotlin.io.use

/**
 * MIME types identified by a file's leading bytes rather than by its name.
 * Returns null when the signature is not PNG, JPEG, WebP or GIF, or the file
 * cannot be read.
 */
object MediaMime {
    fun sniff(file: File): String? =
        runCatching {
            file.inputStream().use { stream ->
                val head = ByteArray(16)
                // read returns -1 on an empty file; clamping yields an empty array and so null.
                val read = stream.read(head).coerceAtLeast(0)
                // Trimming to the bytes actually read keeps zero padding from matching a
                // signature.
                sniff(head.copyOf(read))
            }
        }.getOrElse { null }

    fun sniff(b: ByteArray): String? = when {
        b.size >= 8 &&
            (b[0].toInt() and 0xFF) == 0x89 && ascii(b, 1, "PNG\r\n\u001A\n") -> "image/png"
        b.size >= 3 &&
            (b[0].toInt() and 0xFF) == 0xFF &&
            (b[1].toInt() and 0xFF) == 0xD8 &&
            (b[2].toInt() and 0xFF) == 0xFF -> "image/jpeg"
        // Bytes 4-7 hold the RIFF size and are skipped; this needs 12 bytes.
        ascii(b, 0, "RIFF") && ascii(b, 8, "WEBP") -> "image/webp"
        ascii(b, 0, "GIF87a") || ascii(b, 0, "GIF89a") -> "image/gif"
        else -> null
    }

    private fun ascii(b: ByteArray, offset: Int, s: String): Boolean =
        b.size >= offset + s.length && s.indices.all { (b[offset + it].toInt() and 0xFF) == s[it].code.toInt() }
}
