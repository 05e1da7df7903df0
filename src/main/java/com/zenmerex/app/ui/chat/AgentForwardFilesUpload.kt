/*
 * Uploads a file as a message attachment. If resume state is stored in the shared machineUploads
 * map for the same session, chat, message and file content, the upload resumes from it, and the
 * client's callbacks keep that map up to date.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.UpdateChannel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadAttachment(
    client: HappierClient,
    sessionId: String,
    chatId: String,
    messageId: String,
    fileName: String,
    file: File,
    onProgress: (Long) -> Unit,
): HappierClient.UploadedFile {
    // Hashing reads the whole file, so it runs on the IO dispatcher.
    val checksum = withContext(Dispatchers.IO) { UpdateChannel.sha256(file) }
    // Resumable uploads are keyed by target and file content.
    val key = "$sessionId/$chatId/$messageId/$checksum"
    val resumable = AgentForwardFiles.machineUploads.get(key)
    return client.uploadAttachment(
        sessionId = sessionId,
        chatId = chatId,
        messageId = messageId,
        fileName = fileName,
        file = file,
        onProgress = onProgress,
        resume = resumable,
        onResumable = { state ->
            if (state == null) {
                // A null state leaves nothing to resume, so the entry is removed. Any other state
                // replaces the stored one.
                AgentForwardFiles.machineUploads.remove(key)
            } else {
                AgentForwardFiles.machineUploads.put(key, state)
            }
        },
    )
}
