/*
 * Forwards an attachment into a chat and returns the resulting file reference. A preview client
 * gets a placeholder reference and nothing is uploaded. A file that `ForwardFileFetch.local` can
 * find is size-checked and sealed straight from disk. Otherwise an earlier upload is resumed by
 * identity if one exists; if not, the file is downloaded to a temp file, sealed, and the temp file
 * is removed.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.Forwards
import com.zenmerex.app.core.outbox.OutboxPreparationException
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ForwardFileFetch
import com.zenmerex.app.ui.video.VideoSend

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun attachmentForward(
    client: HappierClient,
    machine: String,
    chat: String,
    message: String,
    ref: AttachmentRef,
    progress: (Long, Long) -> Unit,
): PeopleFiles.Ref? {
    // The kind is Image only when the MIME type starts with "image/", and an unknown size becomes
    // 0.
    if (client.isPreview) return PeopleFiles.Ref(
        blob = "preview-${ref.name}",
        key = "",
        name = ref.name,
        mime = ref.mimeType,
        size = ref.sizeBytes ?: 0L,
        kind = if (ref.mimeType?.startsWith("image/") == true) PeopleFiles.Kind.Image else PeopleFiles.Kind.File,
    )
    ForwardFileFetch.local(ref)?.let { local ->
        if (local.length() > 2_097_152_000L) {
            throw OutboxPreparationException(
                Forwards.tooBig(ref.name, 2_097_152_000L).message,
                retryable = false,
            )
        }
        // The identity is built from path-or-name exactly as below, so both routes use the same
        // key.
        return sealIntoChat(
            client,
            chat,
            local,
            ref.name,
            ref.mimeType,
            message,
            identity = "attachment:${ref.path ?: ref.name}",
            progress = progress,
        )
    }
    val source = ref.path ?: ref.name
    val identity = "attachment:$source"
    val slot = chatSlot(chat, message, identity)
    // A non-null resumed reference ends the call without downloading anything.
    resumeInChat(client, chat, message, slot, identity, progress)?.let { return it }
    val tmp = withContext(Dispatchers.IO) {
        // The suffix keeps at most 8 characters of the name's extension, and falls back to "bin"
        // when there is no dot: "clip.mp4" gives ".mp4".
        File.createTempFile("forward-", ".${ref.name.substringAfterLast('.', "bin").take(8)}")
    }
    try {
        FileOutputStream(tmp).use {
            ForwardFileFetch.download(client, machine, ref, it)
        }
        return sealIntoChat(
            client,
            chat,
            tmp,
            ref.name,
            ref.mimeType,
            message,
            identity = identity,
            progress = progress,
        )
    } finally {
        // This also runs when the download or sealing throws, so the temp file never outlives the
        // call.
        VideoSend.done(tmp)
        tmp.delete()
    }
}
