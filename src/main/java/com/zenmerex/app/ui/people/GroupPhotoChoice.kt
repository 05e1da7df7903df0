package com.zenmerex.app.ui.people

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The group-photo picking flow: the picked bytes are turned into a group photo
 * by [groupPhotoOf] off the main thread and handed to [onPhoto]. A picture that
 * cannot be read is reported through [onError]; [onPreparing] is true while
 * the work runs and reset to false when it ends, whatever the outcome.
 */
internal suspend fun runGroupPhotoChoice(
    onPreparing: (Boolean) -> Unit,
    onPhoto: (HappierClient.GroupPhoto) -> Unit,
    onError: (String) -> Unit,
    make: suspend () -> ByteArray,
) {
    onPreparing(true)
    try {
        try {
            // Decoding runs on Dispatchers.Default so large pictures do not block the caller's
            // thread.
            val photo = withContext(Dispatchers.Default) {
                groupPhotoOf(make()) ?: error("Эту картинку не получилось прочитать. Выберите картинку JPEG или PNG")
            }
            onPhoto(photo)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onError(ErrorText.of(e, "Фото не получилось"))
        }
    } finally {
        onPreparing(false)
    }
}
