package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.net.ErrorText
import java.io.File
import java.util.UUID

/**
 * Copies recorded voice notes (WAV files) into the spool dir as attachments.
 */
internal class ChatControllerSendRecordings(
    private val files: List<File>,
    private val controller: ChatController,
) {
    /** Staged WAV drafts for [files]; recordings that fail to copy are reported and skipped. */
    fun copies(): List<AttachmentDraft> = files.mapNotNull { temp ->
        runCatching {
            // spoolFile picks the destination and display name; the mime type is always audio/wav.
            val (dst, name) = spoolFile(controller.env.spoolDir, recordingName(temp), "audio/wav")
            // Overwrite lets a leftover file at dst be replaced instead of failing.
            temp.copyTo(dst, overwrite = true)
            // Size is read after copying, so it matches the staged file.
            AttachmentDraft(
                id = UUID.randomUUID().toString(),
                file = dst,
                name = name,
                mimeType = "audio/wav",
                sizeBytes = dst.length(),
            )
        }.onFailure { e -> controller.emit("Не удалось подготовить запись: ${ErrorText.of(e)}") }.getOrNull()
    }
}
