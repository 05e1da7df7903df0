/*
 * Adapts attachmentTarget into a function from AttachmentHandle to FileTarget?, fixing the message
 * contents, client and media files so callers pass only the handle.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.RemoteFiles

private class AttachmentTargetFunction(private val messageContents: SessionMessageContents, private val client: HappierClient, private val mediaFiles: RemoteFiles) : (AttachmentHandle) -> FileTarget? {
    override fun invoke(h: AttachmentHandle): FileTarget? {
        // A null result from attachmentTarget is returned unchanged.
        return attachmentTarget(messageContents, client, mediaFiles, h)
    }
}
