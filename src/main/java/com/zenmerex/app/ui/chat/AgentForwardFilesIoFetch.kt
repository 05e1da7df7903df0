/*
 * ioFetch throws an IllegalStateException naming the reference on every call and returns nothing.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.AttachmentRef

@Suppress("UNUSED_PARAMETER")
internal suspend fun ioFetch(sessionId: String, ref: AttachmentRef): AgentForwardFiles.Fetched {
    error("Не умею взять «${ref.name}»")
}
