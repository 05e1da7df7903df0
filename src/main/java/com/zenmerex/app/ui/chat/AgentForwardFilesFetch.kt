/*
 * Passes a fetch of one attachment reference in a session straight to ForwardFileFetch.file with
 * the given client.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun fetch(client: HappierClient, sessionId: String, ref: AttachmentRef): AgentForwardFiles.Fetched =
    ForwardFileFetch.file(client, sessionId, ref)
