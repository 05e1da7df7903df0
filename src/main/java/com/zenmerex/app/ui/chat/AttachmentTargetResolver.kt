/*
 * Adapts attachment lookup into a one-argument function: each call hands the stored message
 * contents, client and remote files, plus the handle, to chatScreenBodyAttachmentTarget.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.RemoteFiles

/** Wires the row's attachments to the file target that holds their bytes. */
private class AttachmentTargetResolver(
    private val messageContents: SessionMessageContents,
    private val client: HappierClient,
    private val mediaFiles: RemoteFiles,
) : (AttachmentHandle) -> FileTarget {
    /**
     * Nothing is cached, so every handle is resolved anew on each call.
     */
    override fun invoke(handle: AttachmentHandle) =
        chatScreenBodyAttachmentTarget(messageContents, client, mediaFiles, handle)
}
