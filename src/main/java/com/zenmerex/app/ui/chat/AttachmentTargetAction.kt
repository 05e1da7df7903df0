/*
 * Bundles the message contents, an optional client and the media files into a function from an
 * attachment handle to a file target.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.RemoteFiles

private class AttachmentTargetAction(
	private val messageContents: SessionMessageContents,
	private val client: HappierClient?,
	private val mediaFiles: RemoteFiles,
) : (AttachmentHandle) -> FileTarget {
	/**
	 * Each call goes to attachmentTarget with the handle last, and this class caches nothing.
	 */
	override fun invoke(handle: AttachmentHandle): FileTarget =
		attachmentTarget(messageContents, client, mediaFiles, handle)
}
