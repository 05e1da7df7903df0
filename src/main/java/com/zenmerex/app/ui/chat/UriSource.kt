/*
 * Copies content behind a Uri into a spool file and returns it as an attachment draft, enforcing a
 * byte limit. It first reads the display name and reported size and rejects early when that size
 * exceeds the limit. It then streams in 64 KiB chunks, counting the bytes actually copied. Any
 * failure deletes the partial file and rethrows.
 */
package com.zenmerex.app.ui.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.zenmerex.app.core.people.PeopleFiles
import java.io.File
import java.util.UUID

class UriSource(
    private val context: Context,
    private val uri: Uri,
    private val limit: Long = 2_097_152_000L,
) : AttachmentSource {

    /**
     * The name falls back to "file" and the size to -1 when the cursor is null or empty, or when a
     * column is null. A size of -1 never trips the early check.
     */
    override fun copyInto(spool: File): AttachmentDraft {
        val cursor = context.contentResolver
            .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        var name = "file"
        var size = -1L
        cursor?.use {
            if (it.moveToFirst()) {
                name = it.getString(0) ?: name
                if (!it.isNull(1)) size = it.getLong(1)
            }
        }
        if (size > limit) throw tooBig()
        val mime = context.contentResolver.getType(uri)
        val (file, clean) = spoolFile(spool, name, mime)
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var copied = 0L
                    while (true) {
                        val read = input.read(buf)
                        if (read < 0) break
                        copied += read
                        // лимит ловим по фактически скопированному: SIZE из OpenableColumns бывает
                        // неизвестен (-1) или врёт
                        if (copied > limit) throw tooBig()
                        out.write(buf, 0, read)
                    }
                }
            } ?: error("нет доступа")
            // итоговый размер файла проверяем ещё раз
            if (file.length() > limit) throw tooBig()
        } catch (e: Exception) {
            // Also covers the null-stream error, so a failed copy leaves no partial file in the
            // spool.
            file.delete()
            throw e
        }
        // The draft's size is the real file length, not the provider's SIZE column.
        return AttachmentDraft(UUID.randomUUID().toString(), file, clean, mime, file.length())
    }

    private fun tooBig() = IllegalStateException(PeopleFiles.overLimit(limit = limit))
}
