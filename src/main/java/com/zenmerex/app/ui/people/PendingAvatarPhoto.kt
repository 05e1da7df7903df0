package com.zenmerex.app.ui.people

import androidx.compose.ui.graphics.ImageBitmap
import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.chat.AttachmentSource
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Disposable holder for one picked avatar photo.
 *
 * The source is copied into the spool once, on the first [load]; later
 * calls reuse that copy and prepare and decode it again. [close] deletes
 * the copy and makes further loads fail.
 */
class PendingAvatarPhoto(
    private val source: AttachmentSource,
    private val spool: File,
) {
    /**
     * Serialises load and close, so close cannot delete the copy while a load is still reading it.
     */
    private val lock = Mutex()
    private var draft: AttachmentDraft? = null
    private var closed = false

    suspend fun load(): ImageBitmap = withContext(Dispatchers.IO) {
        lock.withLock {
            check(!closed) { "Выбор фотографии уже закрыт" }
            spool.mkdirs()
            // The draft is stored only after copyInto returns, so a failed copy leaves it null and
            // the next load retries.
            val draftValue = draft ?: source.copyInto(spool).also { draft = it }
            val processed = prepareAvatar(draftValue.file)
                ?: error("Эту картинку не получилось прочитать. Выберите картинку JPEG или PNG")
            decodeImageBytes(processed, 1_600)
                ?: error("Эту картинку не получилось прочитать")
        }
    }

    suspend fun close() = withContext(Dispatchers.IO) {
        lock.withLock {
            // Loads fail from now on even if nothing was copied.
            closed = true
            draft?.file?.delete()
            draft = null
        }
    }
}
