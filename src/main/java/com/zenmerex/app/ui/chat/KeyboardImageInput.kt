/*
 * Accepts images that a keyboard commits into a text field and turns them into attachment drafts.
 * wrap advertises image MIME types and wraps the InputConnection so that committed content is
 * filtered, granted read access and passed to a callback. source returns a deferred
 * AttachmentSource that later copies that content into a spooled file.
 */
package com.zenmerex.app.ui.chat

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import com.zenmerex.app.core.people.PeopleFiles
import java.util.UUID

object KeyboardImageInput {
    val MIME = arrayOf("image/*", "image/png", "image/gif", "image/jpeg", "image/webp")

    fun wrap(
        connection: InputConnection,
        info: EditorInfo,
        onImage: (InputContentInfoCompat) -> Unit,
    ): InputConnection {
        // Keyboards read these types from the EditorInfo to decide whether they may offer image
        // content to this field.
        EditorInfoCompat.setContentMimeTypes(info, MIME)
        return InputConnectionCompat.createWrapper(
            connection,
            info,
            InputConnectionCompat.OnCommitContentListener { content, flags, _ ->
                if (!content.description.hasMimeType("image/*")) return@OnCommitContentListener false
                // Read access is requested only when the keyboard grants it. A failed request
                // rejects the commit by returning false, so onImage only receives content whose
                // permission request did not fail.
                if (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0) {
                    runCatching { content.requestPermission() }.onFailure { return@OnCommitContentListener false }
                }
                onImage(content)
                true
            },
        )
    }

    fun source(context: Context, content: InputContentInfoCompat): AttachmentSource =
        AttachmentSource { spool ->
            try {
                val mimes = (0 until content.description.mimeTypeCount)
                    .map(content.description::getMimeType)
                val mime = mimes.firstOrNull { it != "image/*" }
                    ?: context.contentResolver.getType(content.contentUri)
                    ?: "image/png"
                val extension = when (mime.lowercase()) {
                    "image/jpeg", "image/jpg" -> "jpg"
                    "image/webp" -> "webp"
                    "image/gif" -> "gif"
                    else -> "png"
                }
                val (file, name) = spoolFile(spool, "image-${System.currentTimeMillis()}.$extension")
                context.contentResolver.openInputStream(content.contentUri)
                    ?.use { input -> file.outputStream().use(input::copyTo) }
                    ?: error("нет доступа к картинке")
                // Above 2,097,152,000 bytes the spooled copy is deleted before failing, so no
                // oversize file stays in the spool.
                if (file.length() > 2_097_152_000L) {
                    file.delete()
                    error(PeopleFiles.overLimit())
                }
                AttachmentDraft(UUID.randomUUID().toString(), file, name, mime, file.length())
            } finally {
                // Runs on success and failure alike, after the copy has finished. It is wrapped in
                // runCatching because permission may never have been requested.
                runCatching { content.releasePermission() }
            }
        }
}
